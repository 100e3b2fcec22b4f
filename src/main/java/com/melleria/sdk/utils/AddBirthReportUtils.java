/*
 * Sends a user's birth data to a server with a signed form POST and retries on failure. It also
 * keeps a local list of failed payloads. getAddBirthReportParams builds the username, birth and
 * lowercase MD5 sign map, and report posts it. Every outcome is reported to the SingleCall as a
 * short status string. Failed payloads are stored as a JSON string list under one key of a named
 * key-value file. saveFailData appends to that list, getFailData reads it, and cleanFailData
 * empties it.
 */
package com.melleria.sdk.utils;

import android.content.Context;

import com.google.gson.reflect.TypeToken;
import com.melleria.base.utils.AesUtil;
import com.melleria.base.utils.KVUtil;
import com.melleria.base.utils.MD5Util;
import com.melleria.base.utils.PreCheck;
import com.melleria.sdk.bean.UserBean;
import com.mtl.framework.base.GsonUtil;
import com.mtl.framework.callback.SingleCall;
import com.mtl.framework.http.HttpManager;
import com.mtl.framework.http.callback.StringCallback;
import com.mtl.framework.log.MLog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * addBirthReportUtils
 * 提交生日上报的具体实现
 *
 */

public class AddBirthReportUtils {
    /**
     * Retries left after the first try. A request that keeps failing runs with times 3, 2, 1 and
     * 0, which is four attempts, before "fail 3 times" is reported.
     */
    private static int TIMES_PUSH = 3;//上报失败的重试次数
    private static ExecutorService mExecutor;
    /**
     * The key used inside the "oversea_birth_year_choose_file" key-value file.
     */
    private final String SAVE_FAIL_DATA_KEY = "fail_report_data";

    private AddBirthReportUtils() {
        mExecutor = Executors.newSingleThreadExecutor();
    }

    public static AddBirthReportUtils getInstance() {
        return AddBirthReportUtilHolder.INSTANCE;
    }

    private static class AddBirthReportUtilHolder {
        private static final AddBirthReportUtils INSTANCE = new AddBirthReportUtils();
    }


    public void report(String url, Map<String, String> params, SingleCall<String> callable) {
        doReport(url, params, TIMES_PUSH, callable);
    }

    /**
     * Each retry is a new async request made from inside the previous callback, with times lowered
     * by one. url, params and the callback are reused unchanged.
     */
    private void doReport(String url, Map<String, String> params, int times, SingleCall<String> callable) {
        HttpManager.getInstanse().httpRequest()
                .post()
                .Async()
                .url(url)
                .addParams(params)
                .execute(new StringCallback() {
                    @Override
                    public void onError(Throwable e, long status) {
                        MLog.e("AddBirthReportUtils | addBirth report _ onError: ", e);
                        // A network error retries until times reaches 0. The attempt made at 0
                        // gives up and tells the callback.
                        if (times < 1) {
                            if (callable != null) {
                                callable.call("fail 3 times");
                            }
                        } else {
                            //上报失败，则重试
                            doReport(url, params, times - 1, callable);
                        }
                    }

                    @Override
                    public void onResponse(String result, long status, double progress, double speed) {
                        // An empty body fails at once, with no retry, unlike a network error or an
                        // unknown status.
                        if (PreCheck.isAnyBlank(result)) {
                            MLog.d("AddBirthReportUtils | addBirth report result is null ! ");
                            if (callable != null) {
                                callable.call("fail");
                            }
                        } else {
                            try {
                                Map<String, Object> responseMap = GsonUtil.gson().fromJson(result, Map.class);
                                String loginStatus = String.valueOf(responseMap.get("status"));
                                // Status "1" and "70013" both count as success. Any other status
                                // uses up one retry.
                                if ("1".equals(loginStatus)) {
                                    if (callable != null) {
                                        callable.call("success");
                                    }
                                } else if ("70013".equals(loginStatus)) {
                                    // 账号 与 birth在服务器端已存在 ，则不用重复添加
                                    MLog.d("addBirth report success " + loginStatus);
                                    if (callable != null) {
                                        callable.call("record is exist , success ");
                                    }
                                } else {
                                    if (times < 1) {
                                        if (callable != null) {
                                            callable.call("fail 3 times");
                                        }
                                        MLog.d("addBirth report fail " + times);
                                    } else {
                                        //上报失败，则重试
                                        doReport(url, params, times - 1, callable);
                                    }
                                }
                            } catch (Exception e) {
                                // A body that will not parse, or lacks a usable map, fails at once
                                // with no retry.
                                MLog.e("AddBirthReportUtils | doReport_onResponse: ", e);
                                if (callable != null) {
                                    callable.call("fail");
                                }
                            }
                        }
                    }
                });
    }

    /**
     * A null user signs and sends an empty username rather than failing.
     */
    public static Map<String, String> getAddBirthReportParams(Context mContext, String birth, UserBean userBean) {
        try {
            //进行数据的签名
            Map<String, String> params = new HashMap<>();
            String username = "";
            if (userBean != null) {
                username = userBean.getUserName();
            }
            // The signature is the MD5 of username, birth and the value from AesUtil.G1(), joined
            // with no separator. It is lowercased so the hex case is always the same.
            String sign = MD5Util.getMd5(username + birth + AesUtil.G1());
            if (!PreCheck.isAnyBlank(sign)) {
                sign = sign.toLowerCase();
            }
            params.put("username", username);
            params.put("birth", birth);
            params.put("sign", sign);
            return params;
        } catch (Exception e) {
            MLog.e("AddBirthReportUtil_getAddBirthReportParams_error:", e);
            // Any exception gives null, so callers must check before passing the result to report.
            return null;
        }
    }

    public void saveFailData(String failData) {
        // Blank input is ignored. Duplicates are kept, so saving the same data twice stores it
        // twice.
        if (PreCheck.isAnyBlank(failData)) {
            return;
        }
        try {
            List<String> cacheList = null;
            // Read, append, write back as a whole. A stored value that cannot be parsed ends in
            // the catch, and nothing is written.
            String cacheString = KVUtil.getKVService().getCustomizeKV("oversea_birth_year_choose_file").getString(SAVE_FAIL_DATA_KEY, "");
            if (!PreCheck.isAnyBlank(cacheString)) {
                cacheList = GsonUtil.gson().fromJson(cacheString, new TypeToken<List<String>>() {
                }.getType());
            }
            if (null == cacheList) {
                cacheList = new ArrayList<>();
            }
            cacheList.add(failData);
            String newCacheString = GsonUtil.gson().toJson(cacheList);
            KVUtil.getKVService().getCustomizeKV("oversea_birth_year_choose_file").putString(SAVE_FAIL_DATA_KEY, newCacheString);
        } catch (Exception e) {
            MLog.e(e);
            MLog.e("AddBirthReportUtils_saveFailData_error:", e);
        }
    }

    /**
     * Returns null, not an empty list, when nothing is stored, after cleanFailData, or when
     * parsing fails.
     */
    public List<String> getFailData(Context context) {
        List<String> dataList = null;
        try {
            String dataJson = KVUtil.getKVService().getCustomizeKV("oversea_birth_year_choose_file").getString(SAVE_FAIL_DATA_KEY, "");
            if (!PreCheck.isAnyBlank(dataJson)) {
                dataList = GsonUtil.gson().fromJson(dataJson, new TypeToken<List<String>>() {
                }.getType());
            }
        } catch (Exception e) {
            MLog.e("AddBirthReportUtils_getFailData_error:", e);
        }
        return dataList;
    }

    public void cleanFailData() {
        KVUtil.getKVService().getCustomizeKV("oversea_birth_year_choose_file").putString(SAVE_FAIL_DATA_KEY, "");
    }
}
