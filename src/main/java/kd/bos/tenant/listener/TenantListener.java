package kd.bos.tenant.listener;

/**
 * 地址变更监听接口
 */
public interface TenantListener {
    /**
     * 地址变更通知(新增)
     *
     * @param info 变更的地址信息
     */
    void onTenantAccountsAdded(TenantListenerInfo info);

    /**
     * 地址变更通知(移除)
     *
     * @param info 变更的地址信息
     */
    void onTenantAccountsRemoved(TenantListenerInfo info);
}
