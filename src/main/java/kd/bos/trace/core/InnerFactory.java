/*
 * Builds the one InnerTracer the process shares. It is a DefaultTracer with a ConfiguredSampler, a
 * DefaultSpanNamer, a NoOpSpanLogger and the reporter InnerSpanReporterFactory supplies. It is
 * created once, during class initialisation, and getTracer returns that same instance.
 */
package kd.bos.trace.core;

import java.util.Random;

import kd.bos.trace.log.NoOpSpanLogger;
import kd.bos.trace.log.SpanLogger;
import kd.bos.trace.reporter.InnerSpanReporterFactory;
import kd.bos.trace.sampler.ConfiguredSampler;

public class InnerFactory {
    /**
     * Set when the class loads, so an exception from any constructor or the reporter factory
     * surfaces as a class initialisation error.
     */
    private static InnerTracer tracerInstance = create();

    public static InnerTracer getTracer() {
        return tracerInstance;
    }

    private static InnerTracer create() {
        Sampler defaultSampler = new ConfiguredSampler();
        Random random = new Random();
        SpanNamer spanNamer = new DefaultSpanNamer();
        SpanLogger spanLogger = new NoOpSpanLogger();
        InnerSpanReporter spanReporter = InnerSpanReporterFactory.getSpanReporter();

        TraceKeys traceKeys = new TraceKeys();
        return new DefaultTracer(defaultSampler, random, spanNamer, spanLogger, spanReporter, traceKeys);
    }

}
