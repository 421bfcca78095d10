/*
 * Loads the default Excel preview implementation by class name through reflection and creates a
 * new instance on each call. Any failure to load or build it becomes a not-implemented
 * KDException.
 */
package kd.bos.fileservice.excelpreview;

import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;

public class ExcelPreviewFactory {
    
    public static ExcelPreview getExcelPreview(){
	// 默认实现ExcelPreviewServiceImpl
	String className = "kd.bos.excelpreview.ExcelPreviewServiceImpl";
	try {
	    @SuppressWarnings("unchecked")
	    Class<ExcelPreview> cls = (Class<ExcelPreview>) Class.forName(className);
	    return cls.newInstance();
	} catch (Exception e) {
	    throw new KDException(BosErrorCode.bOSNotImplemented, className, e);
	}
    }
}
