/*
 * Holds mutable ORM optimization settings with fixed defaults and plain getters and setters that
 * do no validation. The constructor turns joinInSameDatabase off only when
 * JoinInSameDBStrategyCtrl.first() returns no_join, overriding the field's initial true.
 */
package kd.bos.orm.impl;

import kd.bos.db.tx.JoinInSameDBStrategy;
import kd.bos.orm.query.JoinInSameDBStrategyCtrl;

/**
 * ORM的优化项配置
 */
public class ORMOptimization {

    /**
     * Defaults to 200. setPageSize accepts any int, including zero or negative values.
     */
    private int pageSize = 200;
    
    private boolean turnOff = false;
    
    private boolean reduceUnnessesaryJoin = true;
    
    private boolean joinInSameDatabase = true; 
    
    private boolean roleOnPK = true; 
    
    private boolean roleOnCost = true;
    
    /**
     * Defaults to 100000, paired with roleOnCost. Nothing in this class compares a value against
     * it.
     */
    private int roleOnCostThreshold = 100000;
    
    public ORMOptimization() {
        // Runs after the field initialisers, so the strategy read here decides the starting value
        // of joinInSameDatabase.
        joinInSameDatabase = JoinInSameDBStrategyCtrl.first() != JoinInSameDBStrategy.no_join;
    }

    /**
     * 允许在各个库中进行关联查询
     */
    public boolean isJoinInSameDatabase() {
        return joinInSameDatabase;
    }

    /**
     * 允许在各个库中进行关联查询
     */
    public void setJoinInSameDatabase(boolean joinInSameDatabase) {
        this.joinInSameDatabase = joinInSameDatabase;
    }

    /**
     * 删除无用的关联
     */
    public boolean isReduceUnnessesaryJoin() {
        return reduceUnnessesaryJoin;
    }

    /**
     * 删除无用的关联
     */
    public void setReduceUnnessesaryJoin(boolean reduceUnnessesaryJoin) {
        this.reduceUnnessesaryJoin = reduceUnnessesaryJoin;
    }

    public boolean isRoleOnPK() {
        return roleOnPK;
    }

    public void setRoleOnPK(boolean roleOnPK) {
        this.roleOnPK = roleOnPK;
    }

    public boolean isRoleOnCost() {
        return roleOnCost;
    }

    public void setRoleOnCost(boolean roleOnCost) {
        this.roleOnCost = roleOnCost;
    }

    public int getRoleOnCostThreshold() {
        return roleOnCostThreshold;
    }

    public void setRoleOnCostThreshold(int roleOnCostThreshold) {
        this.roleOnCostThreshold = roleOnCostThreshold;
    }

    /**
     * @return true：不使用优化框架
     */
    public boolean isTurnOff() {
        return turnOff;
    }

    /**
     * true：不使用优化框架
     */
    public void turnOff(boolean turnOff) {
        // The setter is named turnOff rather than setTurnOff, so frameworks that look for
        // bean-style setters will not treat it as a property setter.
        this.turnOff = turnOff;
    }

    /**
     * @return 每页大小
     */
    public int getPageSize() {
        return pageSize;
    }

    /**
     * 每页大小
     */
    public void setPageSize(int pageSize) {
        this.pageSize = pageSize;
    }
}
