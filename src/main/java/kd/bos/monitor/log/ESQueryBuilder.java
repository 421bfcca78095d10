/*
 * Fills a JSON search template, loaded once when the class is initialised, by replacing its
 * {{...}} placeholders with generated text. The keyword clauses, the time range, the term filters,
 * the size and the offset each go into their own placeholder. Keyword and filter values pass
 * through escapeJson before they are embedded in string literals. The shared date formatter is
 * used only inside a lock.
 */
package kd.bos.monitor.log;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.monitor.util.TemplateUtil;
import kd.bos.util.StringUtils;

public class ESQueryBuilder{
	private final static String template;
	
	static{
		template = loadTemplate();
	}
	
	static String loadTemplate(){
		return TemplateUtil.loadTemplate("/bos-monitor/log/esqueryjson.template");
	}
	private final static SimpleDateFormat sdf = new SimpleDateFormat("yyy-MM-dd'T'HH:mm:ssZ");
	
	public static String build(String[] keywords, String[] keywordFields, Map<String,String> filters, List<String> resultFields,Date startTime,Date endTime, int size ,int from) {		
      //keywords
		String keywordJson = createKeywordJson(keywords,keywordFields);
		String result = template.replace("{{messages}}", keywordJson);
		//timerange
		String startTimeStr;
		String endTimeStr;
		synchronized (sdf) {
			startTimeStr = sdf.format(startTime);
			endTimeStr = sdf.format(endTime);
		}
		result = result.replace("{{startTime}}", startTimeStr);
		result = result.replace("{{endTime}}", endTimeStr);
		StringBuilder sb = new StringBuilder();
		createFilterJson(filters, sb);
		result = result.replace("{{filters}}", sb.toString());
		//size
		result = result.replace("{{size}}", String.valueOf(size));
		
		//from
		result = result.replace("{{from}}", String.valueOf(from));
		
		return result;
	}
	private static void createFilterJson(Map<String, String> filters, StringBuilder sb) {
		if(filters == null || filters.isEmpty()) return;
		for(Map.Entry<String, String> entry : filters.entrySet()){
			if(!StringUtils.isEmpty(entry.getValue())){
				// Each term starts with a comma, so the generated text follows whatever precedes
				// {{filters}} in the template. Entries with empty values are skipped, and the
				// ".keyword" suffix makes the term match the exact sub-field.
				sb.append(String.format(",{\"term\":{\"%s\":\"%s\"}}", entry.getKey()+".keyword", escapeJson(entry.getValue())));
			}
		}
	}
	/**
	 * Builds one comma-separated wildcard clause for every keyword and field pair. For example,
	 * keywords {"a","b"} and fields {"message","stacktrace"} give four clauses, the first being
	 * "message.keyword" matching "*a*". If either array is null or empty, the result is "", which
	 * leaves {{messages}} blank.
	 */
	private static String createKeywordJson(String[] keywords, String[] keywordFields) {
		if(keywords == null || keywords.length == 0 || keywordFields == null || keywordFields.length == 0){
			return "";
		}
		
        StringBuilder sb = new StringBuilder();
		
		boolean first = true;
		for(String keyword : keywords){			
			for(String field : keywordFields){
				if(!first){
					sb.append(",");
				}else{
					first = false;
				}
				sb.append(String.format("{\"wildcard\": {\"%s\": \"*%s*\"}}",  field+".keyword", escapeJson(keyword)));
			}			
		}
		return sb.toString();
	}	
	
	// escapes user input placed inside a JSON string literal
	private static String escapeJson(String value) {
		if(value == null) return null;
		// Backslashes are doubled before quotes are escaped, so the backslash added for a quote is
		// not doubled again: a"b becomes a\"b.
		return value.replace("\\", "\\\\").replace("\"", "\\\"");
	}
}
