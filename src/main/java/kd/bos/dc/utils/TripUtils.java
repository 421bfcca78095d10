/*
 * Caches the trip info list returned by LoginMCService for each outsystemflag for the life of the
 * process, so later calls return the same list without asking the service again.
 */
package kd.bos.dc.utils;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dc.mc.LoginMCService;
import kd.bos.dc.mc.TripInfo;
import kd.bos.exception.KDException;
import kd.bos.exception.LoginErrorCode;

public class TripUtils {

    private static Map<String, List<TripInfo>> allMap = new ConcurrentHashMap<>();
    public static List<TripInfo> getTripInfo(String outsystemflag) {
        return allMap.computeIfAbsent(outsystemflag,key->{
            List<TripInfo> allTripInfoList = LoginMCService.create().getTripInfo(key);
            // Throwing here makes computeIfAbsent store nothing, so the next call for that flag
            // asks the service again.
            if (allTripInfoList == null || allTripInfoList.size() < 1) {
                //当前环境没有可用的商旅信息
                throw new KDException(LoginErrorCode.loginBizException,
                        "当前环境没有可用的商旅信息!");
            }
            return allTripInfoList;
        });
    }
}
