/*
 * Contract for an Excel preview backend: turn a named stream into a result map, and remove by file
 * id.
 */
package kd.bos.fileservice.excelpreview;

import java.io.InputStream;
import java.util.Map;

public interface ExcelPreview {
    Map<String, Object> preview(String fileName, InputStream in);
    /**
     * 根据fileID删除文件。
     * @param fileId
     */
    void remove(String fileId);
}
