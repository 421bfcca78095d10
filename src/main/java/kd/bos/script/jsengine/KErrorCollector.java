/*
 * Rhino ErrorReporter that keeps each compile error as text. In validate mode errors only pile up
 * and are copied into a ScriptValidateResult afterwards. Otherwise the first error is also thrown
 * as an EvaluatorException, which stops compilation.
 */
package kd.bos.script.jsengine;

import java.util.ArrayList;
import java.util.List;

import kd.bos.script.ScriptValidateResult;

import org.mozilla.javascript.ErrorReporter;
import org.mozilla.javascript.EvaluatorException;

/**
 * 脚本错误收集器。校验模式下只收集错误，执行模式下遇错即抛出。
 */
public class KErrorCollector implements ErrorReporter {

	private final boolean validateModel;
	/**
	 * Built up over this collector's lifetime and never cleared, so one instance should serve one
	 * compile.
	 */
	private final List<String> errors = new ArrayList<>();

	public KErrorCollector(boolean validateModel) {
		this.validateModel = validateModel;
	}

	@Override
	public void warning(String message, String sourceName, int line, String lineSource, int lineOffset) {
	}

	@Override
	public void error(String message, String sourceName, int line, String lineSource, int lineOffset) {
		// Saved before the throw below, so even in execution mode the error can still be read from
		// the list. The format is sourceName#line: message, for example "a.js#3: missing ;".
		errors.add(sourceName + "#" + line + ": " + message);
		if (!validateModel) {
			throw runtimeError(message, sourceName, line, lineSource, lineOffset);
		}
	}

	@Override
	public EvaluatorException runtimeError(String message, String sourceName, int line, String lineSource,
			int lineOffset) {
		// Only builds the exception. error() or Rhino throws it.
		return new EvaluatorException(message, sourceName, line, lineSource, lineOffset);
	}

	/**
	 * 把收集到的错误写入校验结果，有错误时结果为无效。
	 */
	public void fillToScriptValidateResult(ScriptValidateResult result) {
		// With no errors the result is left exactly as the caller set it.
		if (!errors.isEmpty()) {
			result.setValid(false);
			result.setMessage(String.join("\n", errors));
		}
	}
}
