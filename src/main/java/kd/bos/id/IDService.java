package kd.bos.id;

import kd.bos.instance.Instance;

/**
 * Issues long ids for the tables of an account. The worker part comes from the instance id, so
 * nodes of a cluster do not collide.
 */
public class IDService {

    private static final IDService instance = new IDService();

    private final IDGenner genner = new IDGenner(Instance.getInstanceId().hashCode(), 0L);

    public static IDService get() {
        return instance;
    }

    public long genLongId(String accountId, String table) {
        return genner.genId();
    }

    public long[] genLongIds(String accountId, String table, int count) {
        long[] ids = new long[count];
        for (int i = 0; i < count; i++) {
            ids[i] = genner.genId();
        }
        return ids;
    }
}
