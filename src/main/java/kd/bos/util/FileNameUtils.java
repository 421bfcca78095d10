package kd.bos.util;

import java.text.SimpleDateFormat;
import java.util.Calendar;

/**
 * <code>FileNameUtils</code> 是为了保存用户上传文件时与文件相关的目录操作的工具类<br>
 *
 */
public class FileNameUtils {

    /**
     * Six segments: tenant, account, month, app, tag, file name.
     */
    public static final String FMT_PATH_EXPORT = "/%s/%s/%s/%s/%s/%s";
    /**
     * Eight segments: tenant, account, month, app, form, primary key, type, file name.
     */
    public static final String FMT_PATH = "/%s/%s/%s/%s/%s/%s/%s/%s";
    /**
     * Five segments: tenant, account, month, attachment key, file name.
     */
    public static final String FMT_ATT_PATH = "/%s/%s/%s/%s/%s";
    public static final String FMT_MONTH = "%s-%s";
    public static final String PATH_VERSION = "?v=1";
    public static final String TYPE_ATTACHMENT = "attachments";
    public static final String TYPE_IMAGE = "images";
    public static final String TYPE_RICH_RESOURCES = "rich_resources";

    private FileNameUtils() {
        throw new IllegalStateException("Utility class");
    }

    /**
     * 获取数据包附件文件的存储路径 格式：/租户id/账户id/月份/appId/数据包id/主键/attachments/文件名
     * 
     * @param tenantId
     * @param accountId
     * @param appId
     * @param formId 自定义类型数据包存储名为主键，非自定义类型为表单id
     * @param filename
     * @param pkId
     * @return
     */
    public static String getAttachmentFileName(String tenantId, String accountId, String appId, String formId, Object pkId, String filename) {
        return getFileName(tenantId, accountId, appId, formId, pkId, TYPE_ATTACHMENT, filename);
    }

    /**
     * Shorter layout with no app or form: /tenant/account/month/attachment key/file name.
     */
    public static String getAttachmentFileName(String tenantId, String accountId, Object AttPk, String filename) {
        return getAttachmentName(tenantId, accountId, AttPk, TYPE_ATTACHMENT, filename);
    }

    /**
     * 获取图片的存储路径 格式：/租户id/账户id/月份/appId/数据包id/主键/images/文件名
     * 
     * @param tenantId
     * @param accountId
     * @param appId
     * @param formId 自定义类型数据包存储名为主键，非自定义类型为表单id
     * @param filename
     * @param pkId
     * @return
     */
    public static String getImageFileName(String tenantId, String accountId, String appId, String formId, Object pkId, String filename) {
        return getFileName(tenantId, accountId, appId, formId, pkId, TYPE_IMAGE, filename);
    }

    /**
     * 富文本资源存储 格式：/租户id/账户Id/月份/appId/数据包id/主键/rich_resources/文
     * 件名
     * 
     * @param tenantId
     * @param accountId
     * @param appId
     * @param formId 自定义类型数据包存储名为主键，非自定义类型为表单id
     * @param pkId
     * @param filename
     * @return
     */
    public static String getRichTextResource(String tenantId, String accountId, String appId, String formId, Object pkId, String filename) {
        return getFileName(tenantId, accountId, appId, formId, pkId, TYPE_RICH_RESOURCES, filename);
    }

    /**
     * 获得文件路径 /租户id/账户id/月份/appId/数据包id/主键/{images,attachments}/文件名
     * 
     * @param tenantId 租户id
     * @param accountId 账号id
     * @param appId
     * @param formId 自定义类型数据包存储名为主键，非自定义类型为表单id
     * @param pkId
     * @param type 图片或附件
     * @param filename
     * @return
     */
    static String getFileName(String tenantId, String accountId, String appId, String formId, Object pkId, String type, String filename) {
        // The month comes from the current time on each call, so rebuilding a path later can land
        // in another folder; keep the returned path.
        String monthStr = getMonthStr();

        // String.format writes null as "null". Example: (t, a, app, form, 42, images, x.png) gives
        // /t/a/<yyyyMM>/app/form/42/images/x.png.
        return String.format(FMT_PATH, tenantId, accountId, monthStr, appId, formId, pkId, type, filename);
    }

    /**
     * 获得对应附件文件路径 /租户id/账户id/月份/附件主键/文件名
     * 
     * @param tenantId 租户id
     * @param accountId 账号id
     * @param attPk
     * @param type 图片或附件
     * @param fileName
     * @return
     */
    static String getAttachmentName(String tenantId, String accountId, Object attPk, String type,
            String fileName) {
        String monthStr = getMonthStr();
        // The type argument does not appear in this layout; a null key becomes "null".
        return String.format(FMT_ATT_PATH, tenantId, accountId, monthStr, String.valueOf(attPk), fileName);
    }

    /**
     * 导出文件存储路径 format: 租户id/账号id/月份/应用id/标签id/文件名
     * 
     * @param tenantId
     * @param accountId
     * @param appId
     * @param tag 导出任务标签id
     * @param filename
     * @return
     */
    public static String getExportFileName(final String tenantId, final String accountId, final String appId, final String tag, final String filename) {
        String monthStr = getMonthStr();
        return String.format(FMT_PATH_EXPORT, tenantId, accountId, monthStr, appId, tag, filename);
    }

    static String getMonthStr() {
        Calendar cale = Calendar.getInstance();
        // A fresh formatter on each call, because SimpleDateFormat is not thread-safe; it uses the
        // default time zone.
        SimpleDateFormat sf = new SimpleDateFormat("yyyyMM");
        return sf.format(cale.getTime());
    }
}
