package kd.bos.excelpreview;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.fileservice.enums.PreviewParams;
import kd.bos.fileservice.excelpreview.ExcelPreview;

/**
 * The Excel preview that ExcelPreviewFactory loads by name. preview keeps the converted workbook in the temp file
 * cache and its URL under the preview's id in the sessionless cache, so that remove(id) finds it from any node; both
 * expire after KEEP_SECONDS.
 */
public class ExcelPreviewServiceImpl implements ExcelPreview {

	private static final String KEY_PREFIX = "excelpreview-";

	private static final int KEEP_SECONDS = 30 * 60;

	/**
	 * @param fileName the preview's id
	 * @return the id under "id" and the temp file URL of the kept preview under "url"
	 */
	@Override
	public Map<String, Object> preview(String fileName, InputStream in) {
		CacheFactory factory = CacheFactory.getCommonCacheFactory();
		String url = factory.getTempFileCache().saveAsUrl(fileName + ".pdf", in, KEEP_SECONDS);
		factory.getDistributeSessionlessCache().put(KEY_PREFIX + fileName, url, KEEP_SECONDS);
		Map<String, Object> result = new HashMap<String, Object>();
		result.put("id", fileName);
		result.put(PreviewParams.URL.getEnumName(), url);
		return result;
	}

	@Override
	public void remove(String fileId) {
		CacheFactory factory = CacheFactory.getCommonCacheFactory();
		DistributeSessionlessCache urls = factory.getDistributeSessionlessCache();
		String url = urls.get(KEY_PREFIX + fileId);
		if (url != null) {
			factory.getTempFileCache().remove(url);
			urls.remove(KEY_PREFIX + fileId);
		}
	}
}
