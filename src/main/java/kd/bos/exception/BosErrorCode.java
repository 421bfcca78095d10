/*
 * Builds the platform's catalogue of error codes as public static final ErrorCode constants, each
 * pairing a "bos."-prefixed code string with a message pattern. Every constant is made through the
 * private bos helper, so the prefix is added in one place and each declaration passes only a
 * suffix and a pattern. The constants are created once, in declaration order, when the class is
 * initialized. Because the prefix is a compile-time constant, its value is already in place for
 * every helper call wherever it is declared. Callers pick a constant and supply arguments that
 * match its "%s" placeholders.
 */
package kd.bos.exception;

/**
 * Error codes for the platform. Each code string is "bos." plus the given name, e.g. systemError
 * becomes "bos.systemError". Each message is a String.format pattern filled by
 * KDExceptionKit.formatErrorMessage.
 */
public class BosErrorCode {
	/**
	 * Every code string here starts with this prefix. Changing it changes all of them, including
	 * the keys returned by KDExceptionKit.getErrorCodes.
	 */
	public static final String BOS_ERROR_CODE_PREFIX = "bos.";

	/**
	 * The message is kept as a format pattern: "%s" places must match the arguments callers pass.
	 */
	private static final ErrorCode bos(String errorCode, String message) {
		// Plain concatenation with no separator and no case change: bos("redisRead", ...) yields
		// "bos.redisRead", and a suffix that began with a dot would give two dots. Each call makes
		// one ErrorCode, and since the fields are final each constant is built only once.
		return new ErrorCode(BOS_ERROR_CODE_PREFIX + errorCode, message);
	}

	/**
	 * Constants only; never instantiated.
	 */
	private BosErrorCode() {

	}
	/**
	 * This has no placeholder, so it is returned as is. String.format ignores any extra arguments.
	 */
	public static final ErrorCode systemError = bos("systemError", "系统内部异常。");
	/**
	 * The plugin name goes directly after the fixed text, with no space and before the closing
	 * full stop; with argument "P" the message ends in "插件P。".
	 */
	public static final ErrorCode reportPluginNotFound = bos("reportPluginNotFound", "未发现报表查询插件%s。");
	/**
	 * Unlike reportQueryError there is no colon, so the detail runs straight on from the fixed
	 * text; with argument "X" the message ends in "异常X。".
	 */
	public static final ErrorCode reportPluginInitError = bos("reportPluginInitError", "报表查询插件初始化异常%s。");
	/**
	 * The detail follows a colon, so callers usually pass the underlying error text; String.format
	 * renders a null argument as the word "null".
	 */
	public static final ErrorCode reportQueryError = bos("reportQueryError", "报表查询错误:%s。");
	/**
	 * With a bare "%s" pattern the first argument is the whole message. If no arguments are given,
	 * formatErrorMessage returns the literal text "%s".
	 */
	public static final ErrorCode cannotLoadBeanClass = bos("cannotLoadBeanClass","%s");
	/**
	 * As with cannotLoadBeanClass, every bare "%s" code carries no fixed text, so two codes given
	 * the same argument produce identical messages and only the code string tells them apart.
	 */
	public static final ErrorCode notWritableProperty = bos("notWritableProperty","%s");
	public static final ErrorCode startFileServerFaild = bos("startFileServerFaild","%s");
	public static final ErrorCode storagePackageNotExist = bos("storagePackageNotExist","%s");
	public static final ErrorCode configZookeepConfig = bos("configZookeepConfig","%s");
	public static final ErrorCode applicationContext = bos("applicationContext","%s");
	public static final ErrorCode requestContext = bos("requestContext","%s");
	/**
	 * The suffix keeps its mixed case as written, giving the code string "bos.bOSSendFileFailed";
	 * the helper does not normalise case.
	 */
	public static final ErrorCode bOSSendFileFailed = bos("bOSSendFileFailed", "%s");
	public static final ErrorCode notReableProperty = bos("notReableProperty","%s");
	public static final ErrorCode scriptNotFound = bos("scriptNotFound","%s");
	public static final ErrorCode requestTypeNonMultipart = bos("requestTypeNonMultipart","%s");
	/**
	 * The shortest suffix here, giving the code string "bos.bOS".
	 */
	public static final ErrorCode bOS = bos("bOS","%s");
	public static final ErrorCode expressionParseFailed = bos("expressionParseFailed","%s");
	public static final ErrorCode getSqliteConnection = bos("getSqliteConnection","%s");
	public static final ErrorCode beanCurrentlyInCreation = bos("beanCurrentlyInCreation","%s");
	public static final ErrorCode recordAlreadyExist = bos("recordAlreadyExist","%s");
	/**
	 * The store name is part of the fixed text; the argument only adds detail after the comma.
	 */
	public static final ErrorCode redisRead = bos("redisRead", "redis read error, %s");
	/**
	 * Read and write codes come in pairs for each store and differ only in the suffix and the verb
	 * in the fixed text; with argument "timeout" this one reads "redis write error, timeout".
	 */
	public static final ErrorCode redisWrite = bos("redisWrite", "redis write error, %s");
	public static final ErrorCode alluxioRead = bos("alluxioRead", "alluxio read error, %s");
	public static final ErrorCode alluxioWrite = bos("alluxioWrite", "alluxio write error, %s");
	public static final ErrorCode hbaseRead = bos("hbaseRead", "hbase read error, %s");
	public static final ErrorCode hbaseWrite = bos("hbaseWrite", "hbase write error, %s");
	public static final ErrorCode cephRead = bos("cephRead", "ceph read error, %s");
	public static final ErrorCode cephWrite = bos("cephWrite", "ceph write error, %s");
	/**
	 * From here the fixed text ends with a colon and a space instead of a comma; the argument
	 * "missing host" gives "zookeeper config error: missing host".
	 */
	public static final ErrorCode zookeepConfiguration = bos("zookeepConfiguration", "zookeeper config error: %s");
	public static final ErrorCode rabbitmqConfiguration = bos("rabbitmqConfiguration", "rabbitmq config error: %s");
	/**
	 * The code suffix is rabbitmqException while the message text says only "rabbitmq error", so a
	 * search of logs by message text will not match the suffix.
	 */
	public static final ErrorCode rabbitmqException = bos("rabbitmqException", "rabbitmq error: %s");
	public static final ErrorCode mqServerConfiguration = bos("mqServerConfiguration", "mq server config error: %s");
	public static final ErrorCode mqException = bos("mqException", "mq error: %s");
	/**
	 * Bare "%s" patterns resume here, and every field from this one down to operationFailed uses
	 * them except reportHeadEmpty.
	 */
	public static final ErrorCode findModelFailed = bos("findModelFailed", "%s");
	public static final ErrorCode storagePackageCantCreateDir = bos("storagePackageCantCreateDir", "%s");
	public static final ErrorCode jSONParsing = bos("jSONParsing", "%s");
	public static final ErrorCode noUniqueBeanDefinition = bos("noUniqueBeanDefinition", "%s");
	public static final ErrorCode beanInstantiation = bos("beanInstantiation", "%s");
	public static final ErrorCode metaNotFound = bos("metaNotFound", "%s");
	public static final ErrorCode render = bos("render", "%s");
	public static final ErrorCode moreThanOneRoot = bos("moreThanOneRoot", "%s");
	public static final ErrorCode unsupportedConfigType = bos("unsupportedConfigType", "%s");
	public static final ErrorCode parse = bos("parse", "%s");
	public static final ErrorCode storageIO = bos("storageIO","%s");
	public static final ErrorCode noSuchMessage = bos("noSuchMessage","%s");
	public static final ErrorCode resoveParameterFailed = bos("resoveParameterFailed","%s");
	public static final ErrorCode variableNotValid = bos("variableNotValid","%s");
	public static final ErrorCode closeFileFailed = bos("closeFileFailed","%s");
	public static final ErrorCode beans = bos("beans","%s");
	public static final ErrorCode propertyAlreadyExist = bos("propertyAlreadyExist","%s");
	public static final ErrorCode classConversion = bos("classConversion","%s");
	public static final ErrorCode storageDBSQL = bos("storageDBSQL","%s");
	public static final ErrorCode typeMismatch = bos("typeMismatch","%s");
	public static final ErrorCode sessionTimeout = bos("sessionTimeout","%s");
	public static final ErrorCode beanDefinitionValidation = bos("beanDefinitionValidation","%s");
	public static final ErrorCode uploadExtentionNotAllowed = bos("uploadExtentionNotAllowed","%s");
	public static final ErrorCode schemeInvalid = bos("schemeInvalid","%s");
	public static final ErrorCode redisConnection = bos("redisConnection","%s");
	public static final ErrorCode unsatisfiedDependency = bos("unsatisfiedDependency","%s");
	public static final ErrorCode fatalBean = bos("fatalBean","%s");
	public static final ErrorCode createDirectoryFailed = bos("createDirectoryFailed","%s");
	public static final ErrorCode configRedisConfig = bos("configRedisConfig","%s");
	public static final ErrorCode otherUnknow = bos("otherUnknow","%s");
	public static final ErrorCode storageDBNotConnect = bos("storageDBNotConnect","%s");
	public static final ErrorCode bOSNotImplemented = bos("bOSNotImplemented","%s");
	/**
	 * The upper-case run in the suffix is kept exactly, so the code string is
	 * "bos.sQLNOTVALIDBEGINWITHSELECT", and any lookup by code must use the same case.
	 */
	public static final ErrorCode sQLNOTVALIDBEGINWITHSELECT = bos("sQLNOTVALIDBEGINWITHSELECT","%s");
	public static final ErrorCode schemeSave = bos("schemeSave","%s");
	public static final ErrorCode storageFileExist = bos("storageFileExist","%s");
	/**
	 * This has no placeholder. The text says export is not possible when every report field is
	 * hidden.
	 */
	public static final ErrorCode reportHeadEmpty = bos("reportHeadEmpty", "报表字段全部隐藏时，无法导出");
	public static final ErrorCode fileServerNotConfigured = bos("fileServerNotConfigured","%s");
	public static final ErrorCode previewFailed = bos("previewFailed","%s");
	public static final ErrorCode uploadFailed = bos("uploadFailed","%s");
	public static final ErrorCode downloadFailed = bos("downloadFailed","%s");
	public static final ErrorCode deleteFailed = bos("deleteFailed","%s");
	public static final ErrorCode getTicketFailed = bos("getTicketFailed","%s");
	public static final ErrorCode storagePackageRenameFailed = bos("storagePackageRenameFailed","%s");
	public static final ErrorCode nullValueInNestedPath = bos("nullValueInNestedPath","%s");
	public static final ErrorCode conversionNotSupported = bos("conversionNotSupported","%s");
	public static final ErrorCode storageFileNotExist = bos("storageFileNotExist","%s");
	public static final ErrorCode beanIsAbstract = bos("beanIsAbstract","%s");
	public static final ErrorCode accessSqliteDB = bos("accessSqliteDB","%s");
	public static final ErrorCode openFileFailed = bos("openFileFailed","%s");
	public static final ErrorCode scriptExecute = bos("scriptExecute","%s");
	public static final ErrorCode illegalProtocol = bos("illegalProtocol","%s");
	public static final ErrorCode sQLTranslate = bos("sQLTranslate","%s");
	public static final ErrorCode beanDefinitionStore = bos("beanDefinitionStore","%s");
	public static final ErrorCode dataSource = bos("dataSource","%s");
	public static final ErrorCode sQLConnection = bos("sQLConnection","%s");
	public static final ErrorCode storageFileRenameFailed = bos("storageFileRenameFailed","%s");
	public static final ErrorCode mCConnect = bos("mCConnect","%s");
	public static final ErrorCode missingRequiredProperties = bos("missingRequiredProperties","%s");
	public static final ErrorCode schemeRead = bos("schemeRead","%s");
	public static final ErrorCode noSuchBeanDefinition = bos("noSuchBeanDefinition","%s");
	public static final ErrorCode beanCreationNotAllowed = bos("beanCreationNotAllowed","%s");
	public static final ErrorCode executeBatch = bos("executeBatch","%s");
	/**
	 * passwordNull and usernameNull also use the bare pattern, so the text the user sees comes
	 * entirely from the caller's argument.
	 */
	public static final ErrorCode passwordNull = bos("passwordNull","%s");
	public static final ErrorCode storageCantCreateRootDir = bos("storageCantCreateRootDir","%s");
	public static final ErrorCode sQLDeployLApp = bos("sQLDeployLApp","%s");
	public static final ErrorCode methodInvocation = bos("methodInvocation","%s");
	public static final ErrorCode registerPasswordNotSame = bos("registerPasswordNotSame","%s");
	public static final ErrorCode beanNotOfRequiredType = bos("beanNotOfRequiredType","%s");
	public static final ErrorCode variableNameNotFound = bos("variableNameNotFound","%s");
	public static final ErrorCode fetchModelInfoFailed = bos("fetchModelInfoFailed","%s");
	public static final ErrorCode storagePackageExist = bos("storagePackageExist","%s");
	public static final ErrorCode variableNotFound = bos("variableNotFound","%s");
	public static final ErrorCode loadSqliteDriver = bos("loadSqliteDriver","%s");
	public static final ErrorCode storageFileDeleteFailed = bos("storageFileDeleteFailed","%s");
	/**
	 * The code string is "bos.sQL", following the same mixed-case rule as bOS.
	 */
	public static final ErrorCode sQL = bos("sQL","%s");
	public static final ErrorCode storageFileSaveFailed = bos("storageFileSaveFailed","%s");
	public static final ErrorCode resolveTableName = bos("resolveTableName","%s");
	public static final ErrorCode conversionFailed = bos("conversionFailed","%s");
	public static final ErrorCode illegalPropteryName = bos("illegalPropteryName","%s");
	public static final ErrorCode storageFileDeleted = bos("storageFileDeleted","%s");
	public static final ErrorCode beanCreation = bos("beanCreation","%s");
	public static final ErrorCode usernameNull = bos("usernameNull","%s");
	public static final ErrorCode nullError = bos("nullError","%s");
	public static final ErrorCode findPropertyFailed = bos("findPropertyFailed","%s");
	public static final ErrorCode operateKeyNotValid = bos("operateKeyNotValid","%s");
	public static final ErrorCode scriptParse = bos("scriptParse","%s");
	public static final ErrorCode transactionLeak = bos("transactionLeak","%s");
	public static final ErrorCode converterNotFound = bos("converterNotFound","%s");
	public static final ErrorCode beanIsNotAFactory = bos("beanIsNotAFactory","%s");
	/**
	 * This is the last of the long run where the code string equals "bos." plus the field name;
	 * the next field breaks that match.
	 */
	public static final ErrorCode uploadFileAlreadyExist = bos("uploadFileAlreadyExist","%s");
	/**
	 * The code string is "bos.bosOperationFAILED", not built from the field name.
	 */
	public static final ErrorCode operationFailed  = bos("bosOperationFAILED","%s");
	/**
	 * Two placeholders, in order: the actual file size, then the limit. Passing only one argument
	 * makes String.format throw MissingFormatArgumentException.
	 */
	public static final ErrorCode overMaxLengthToUpLoad  = bos("overMaxLengthToUpLoad","上传文件超过最大限制,你的文件大小为:%s,限制为:%s");
	/**
	 * One placeholder: the entity.
	 */
	public static final ErrorCode entityMetaDataNotExist = bos("entityMetaDataNotExist","实体%s元数据不存在。");
	/**
	 * Two placeholders, in order: the metadata table, then the ID.
	 */
	public static final ErrorCode designMetaDataNotExist = bos("designMetaDataNotExist","元数据表%s不存在ID为%s的元数据。");
	/**
	 * Two placeholders, in order: the entity, then the field.
	 */
	public static final ErrorCode fieldNotExist = bos("fieldNotExist","实体%s不存在字段%s。");
	/**
	 * Two placeholders, in order: the source type, then the target type.
	 */
	public static final ErrorCode canNotCast = bos("canNotCast","类型%s不能转为目标类型%s。");
	/**
	 * A bare pattern between two groups with fixed Chinese text; the caller's argument is the
	 * entire message.
	 */
	public static final ErrorCode filterSqlBuilder = bos("filterSqlBuilder","%s");
	/**
	 * One placeholder: the config item that was not found.
	 */
	public static final ErrorCode configNotFound = bos("configNotFound","配置条目%s不存在");
	/**
	 * The code string is "bos.configParseException." as written, including its final character.
	 */
	public static final ErrorCode configParseException = bos("configParseException.","配置条目%s解析失败");
	/**
	 * The three action codes share one shape: fixed text, a comma with no space, then the
	 * argument; "x" gives "action不存在,x".
	 */
	public static final ErrorCode actionNotFound = bos("actionNotFound","action不存在,%s");
	public static final ErrorCode actionClassNotFound = bos("actionClassNotFound","action类不存在,%s");
	public static final ErrorCode actionMethodNotFound = bos("actionMethodNotFound","action方法不存在,%s");
	public static final ErrorCode apiIO = bos("apiIO","%s");
	public static final ErrorCode apiCommon = bos("apiCommon","%s");
	/**
	 * Uses the same comma form as the action codes: the fixed text reports that oAuth
	 * authentication failed, and the argument adds the cause.
	 */
	public static final ErrorCode oAuthSecurity = bos("oAuthSecurity","oAuth认证失败,%s");
	public static final ErrorCode fulltextException = bos("fulltextException","%s");
	/**
	 * The last constant, also in the comma form; with argument "timeout" the message is
	 * "打印失败,timeout".
	 */
	public static final ErrorCode printFailed = bos("printFailed", "打印失败,%s");
}
