/*
 * Shared names and default values for multilanguage tables, reference foreign keys and encrypted
 * fields, used by the SQL generators.
 */
package kd.bos.orm.query.crud;

public final class EntityConst {

    private EntityConst(){}
    
    public static final String multiLangTableNameSuffix = "_L";
    public static final String multiLangTableLocaleField = "FLocaleId";
    public static final String multiLangPKField = "FPkId";
    public static final String multiLangPropertyName = "multilanguagetext";
    public static final String multiLangPKId = "pkid";
    public static final String multiLangTableLocaleId = "localeid";

    /**
     * Compared with lowercased property names to skip a reference's companion key property.
     */
    public static final String ref_object_appended_fk_suffix = "_id";
    /**
     * Written as the foreign key when a reference is null, chosen by the type of the referenced
     * key.
     */
    public static final String string_pk_default_value = "";
    public static final int number_pk_default_value = 0;
    
    public static final String encrypt_property_field_suffix = "_enp";
}
