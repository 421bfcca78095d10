/*
 * Builds a full download URL for an electronic receipt by joining a file server prefix read from a
 * system property, the id, and a ticket from EreceiptService.
 */
package kd.bos.fileservice;

import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.fileservice.impl.EreceiptService;

public class UrlServiceForEreceipt {
    
    public final static String getEreceiptFullUrl(String id){
	if (id == null){
	    throw new KDException(BosErrorCode.downloadFailed, "path is null" );
	}
	String ticket = ((EreceiptService)FileServiceFactory.getEreceiptService()).getTicket();
	String httpprefex = System.getProperty(EreceiptService.fileServerHttpUrlKey);
	StringBuilder sb = new StringBuilder();
	// A '?' after the first character means the id already has a query, so the ticket is joined
	// with &: a/b?x=1 gives prefix + a/b?x=1&ticket=T.
	if (id.indexOf('?') > 0) {
	    sb.append(httpprefex).append(id).append("&ticket=").append(ticket);
	}
	else {
	    sb.append(httpprefex).append(id).append("?ticket=").append(ticket);
	}
	return sb.toString();
    }
}
