package kd.bos.dataentity.entity;

/**
 单据实体类型
 */
public interface IBillEntityType {

    /**
     当前单据编号的字段名
     */
    String getBillNo();
}
