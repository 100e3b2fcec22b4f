/*
 * Sends privacy-consent events (agree, first-dialog disagree, disagree or withdraw) to an
 * analytics reporter through clickReport. Failed agree and withdraw payloads are kept as per-type
 * retry queues in the key-value file oversea_policy_tags_file. Each report serializes a map
 * holding a timestamp plus either account details or language text, then passes the JSON to
 * clickReport with a callback. Failures are appended to a JSON string list under a key chosen by
 * type. reportFailSeaPolicy later resends the queued payloads and clears the key once every entry
 * has succeeded. The disagree paths finish the activity and exit the process when the reporter
 * answers, or at once if building the report throws.
 */
package com.melleria.sdk.plug.utils;

import android.app.Activity;

import com.google.gson.reflect.TypeToken;
import com.melleria.base.utils.DateUtil;
import com.melleria.base.utils.KVUtil;
import com.melleria.base.utils.ObjectUtil;
import com.melleria.base.utils.PreCheck;
import com.melleria.config.ConfigService;
import com.melleria.sdk.utils.LocalizationLanguageUtil;
import com.melleria.sdk.utils.SeaResUtil;
import com.melleria.sdk.utils.ShushuLogHelper;
import com.mtl.framework.base.GsonUtil;
import com.mtl.framework.callback.SingleCall;
import com.mtl.framework.log.MLog;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ReportPolicyUtil {

    /**
     * These two values choose the key for the retry queue; any other type makes save, get and
     * clean touch no key.
     */
    public static final String TYPE_AGREE = "agree";
    public static final String TYPE_WITHDRAW = "withdraw";

    /**
     * The holder idiom creates the single instance when ReportPolicyUtilHolder is first loaded,
     * and class initialization guarantees it is built once.
     */
    public static ReportPolicyUtil getInstance() {
        return ReportPolicyUtil.ReportPolicyUtilHolder.INSTANCE;
    }

    private ReportPolicyUtil() {
    }

    /**
     * 上报同意相关政策
     *
     * @param sid 账号
     */
    public void reportSeaPolicy(String sid, boolean showFirstPrivacyDialog) {
        try {
            // 上报 账号、sdk版本号、时间
            Map<String, Object> params = new HashMap<String, Object>();
            // The timestamp keeps milliseconds, for example 2000-01-02 03:04:05.678.
            params.put("updateTime", DateUtil.getTimeFormat(new Date(), "yyyy-MM-dd HH:mm:ss.SSS"));
            params.put("version", ConfigService.getService().getGameInfo().getSdkVer());
            params.put("account", sid);

            Map<String, Object> map = new HashMap<>();
            map.put("params", params);

            // After the first dialog, the report carries that dialog's text, language and version;
            // otherwise it carries the common read-protocol string with the current language and
            // version.
            if (showFirstPrivacyDialog) {
                //上报隐私协议弹窗文案。"languageCode、languageVer"
                map.put("protocolText", LocalizationLanguageUtil.getInstance().getFirstPrivacyInfo());
                map.put("languageCode", LocalizationLanguageUtil.getInstance().getFirstPrivacyLanguageCode());
                map.put("languageVer", LocalizationLanguageUtil.getInstance().getFirstPrivacyLanguageVersion());
            } else {
                map.put("protocolText", SeaResUtil.getString("lt_privacy_common_read_protocol"));
                map.put("languageCode", LocalizationLanguageUtil.getInstance().getCurrentLanguage());
                map.put("languageVer", LocalizationLanguageUtil.getInstance().getCurrentVersion(""));
            }

            // data is computed once and captured by the callback, so a queued retry payload is
            // identical to what was sent.
            String data = ObjectUtil.toJson(map);
            ShushuLogHelper.getInstance().clickReport("同意相关政策", data, new SingleCall<Boolean>() {
                @Override
                public void call(Boolean isReport) {
                    if (isReport) {
                        MLog.d("同意相关政策 report success " + sid);
                    } else {
                        // After a failure the code still reaches the flag write below, so
                        // policyReport_<sid> becomes true either way; the retry queue now holds
                        // the payload.
                        saveFailReportPolicyData(TYPE_AGREE, data);
                    }

                    //修改策略为已上报
                    KVUtil.getKVService().getCustomizeKV("oversea_policy_tags_file").putBoolean("policyReport_" + sid, true);
                }
            });
        } catch (Exception e) {
            // An exception before clickReport leaves the flag unset and queues nothing.
            MLog.e("ReportPolicyUtil_reportSeaPolicy:", e);
        }
    }

    private static class ReportPolicyUtilHolder {
        private static final ReportPolicyUtil INSTANCE = new ReportPolicyUtil();
    }

    /**
     * 首次隐私协议阶段不同意并退出游戏时上报
     */
    public void reportDisagreeFirstPolicy(Activity activity) {
        try {
            Map<String, Object> map = new HashMap<>();
            //上报时间
            map.put("time", DateUtil.getTimeFormat(new Date(), "yyyy-MM-dd HH:mm:ss.SSS"));
            //上报语种文案、语种简码、语种版本号
            map.put("protocolText", LocalizationLanguageUtil.getInstance().getFirstPrivacyInfo());
            map.put("languageCode", LocalizationLanguageUtil.getInstance().getFirstPrivacyLanguageCode());
            map.put("languageVer", LocalizationLanguageUtil.getInstance().getFirstPrivacyLanguageVersion());
            String data = ObjectUtil.toJson(map);
            // The activity is finished before sending; the callback finishes it again and then
            // exits, so the exit waits for the reporter's answer.
            activity.finish();
            ShushuLogHelper.getInstance().clickReport("首次弹窗不同意相关政策", data, new SingleCall<Object>() {
                @Override
                public void call(Object o) {
                    activity.finish();
                    System.exit(0);
                }
            });
        } catch (Exception e) {
            // On an exception the process exits at once and nothing is reported.
            MLog.e("SeaPolicyProtocolsDialog_reportDisagreeFirstPolicy_error:", e);
            activity.finish();
            System.exit(0);
        }
    }

    /**
     * Reports a disagreement titled um_title with account, SDK version and time, then ends the
     * process whatever the result.
     */
    public void reportDisagreeSeaPolicy(String sid, Activity activity, String um_title) {
        try {
            // 上报 账号、sdk版本号、时间
            Map<String, Object> params = new HashMap<String, Object>();
            params.put("updateTime", DateUtil.getTimeFormat(new Date(), "yyyy-MM-dd HH:mm:ss.SSS"));
            params.put("version", ConfigService.getService().getGameInfo().getSdkVer());
            params.put("account", sid);

            Map<String, Object> map = new HashMap<>();
            map.put("params", params);

            String data = ObjectUtil.toJson(map);

            // 只有撤销时才保存上报失败的数据
            if ("取消授权并退出".equals(um_title)) {
                // Only this exact title queues failures, and reportFailSeaPolicy resends withdraw
                // entries under the same literal.
                ShushuLogHelper.getInstance().clickReport(um_title, data, new SingleCall<Boolean>() {
                    @Override
                    public void call(Boolean isReport) {
                        if (isReport) {
                            MLog.d("上报Withdraw成功");
                        } else {
                            MLog.d("上报Withdraw失败");
                            saveFailReportPolicyData(TYPE_WITHDRAW, data);
                        }
                        activity.finish();
                        System.exit(0);
                    }
                });
            } else {
                // For other titles the result is ignored and nothing is queued.
                ShushuLogHelper.getInstance().clickReport(um_title, data, new SingleCall<Boolean>() {
                    @Override
                    public void call(Boolean isReport) {
                        activity.finish();
                        System.exit(0);
                    }
                });
            }
        } catch (Exception e) {
            MLog.e("ReportPolicyUtil_reportDisagreeSeaPolicy:", e);
            activity.finish();
            System.exit(0);
        }
    }

    /**
     * 上报上一次上报失败的数据
     */
    public void reportFailSeaPolicy(String type) {
        try {
            // Null means the key was blank or its JSON could not be parsed.
            final List<String> datas = getFailReportPolicyData(type);
            if (null == datas || datas.isEmpty()) {
                //没有数据
                return;
            }

            // Each send starts in this loop without waiting for the previous one; successful
            // callbacks remove their payload from the shared in-memory list.
            for (int i = 0; i < datas.size(); i++) {
                final String data = datas.get(i);
                // Skipped blank entries stay in the list, so it never empties and the stored key
                // is not cleared.
                if (PreCheck.isAnyBlank(data)) {
                    continue;
                }

                if (TYPE_AGREE.equals(type)) {
                    ShushuLogHelper.getInstance().clickReport("同意相关政策", data, new SingleCall<Boolean>() {
                        @Override
                        public void call(Boolean isSuccess) {
                            if (isSuccess) {
                                // remove(Object) drops the first equal string, so duplicate
                                // payloads leave one at a time.
                                datas.remove(data);
                                // The stored key is cleared only when every entry has succeeded;
                                // after partial success the full original list remains stored and
                                // is sent again next time.
                                if (datas.size() < 1) {
                                    cleanFailReportData(type);
                                }
                            }
                        }
                    });
                } else if (TYPE_WITHDRAW.equals(type)) {
                    ShushuLogHelper.getInstance().clickReport("取消授权并退出", data, new SingleCall<Boolean>() {
                        @Override
                        public void call(Boolean isSuccess) {
                            if (isSuccess) {
                                datas.remove(data);
                                if (datas.size() < 1) {
                                    cleanFailReportData(type);
                                }
                            }
                        }
                    });
                }
            }
        } catch (Exception e) {
            MLog.e("ReportPolicyUtil_reportFailSeaPolicy:", e);
        }
    }

    /**
     * 保存上报失败的政策数据
     */
    private void saveFailReportPolicyData(String type, String data) {

        // Blank payloads are never queued.
        if (PreCheck.isAnyBlank(data)) {
            return;
        }

        try {
            //获取历史数据
            String historyJson = "";
            if (TYPE_AGREE.equals(type)) {
                historyJson = KVUtil.getKVService().getCustomizeKV("oversea_policy_tags_file").getString("fail_report_data", "");
            } else if (TYPE_WITHDRAW.equals(type)) {
                historyJson = KVUtil.getKVService().getCustomizeKV("oversea_policy_tags_file").getString("fail_report_withdraw_data", "");
            }

            List<String> list = null;
            // A blank stored value starts a new list. Example: stored ["a"] plus "b" is written
            // back as ["a","b"].
            if (!PreCheck.isAnyBlank(data) && !PreCheck.isAnyBlank(historyJson)) {
                list = GsonUtil.gson().fromJson(historyJson, new TypeToken<List<String>>() {
                }.getType());
            }

            if (null == list) {
                list = new ArrayList<>();
            }
            list.add(data);

            // The whole list is rewritten and grows by one entry for each failure.
            String json = GsonUtil.gson().toJson(list);
            if (TYPE_AGREE.equals(type)) {
                KVUtil.getKVService().getCustomizeKV("oversea_policy_tags_file").putString("fail_report_data", json);
            } else if (TYPE_WITHDRAW.equals(type)) {
                KVUtil.getKVService().getCustomizeKV("oversea_policy_tags_file").putString("fail_report_withdraw_data", json);
            }
        } catch (Exception e) {
            // A parse or storage error drops this payload and leaves the stored value unchanged.
            MLog.e("ReportPolicyUtil_saveFailReportPolicyData:", e);
        }

    }

    /**
     * Returns null rather than an empty list when nothing is stored or parsing fails, so callers
     * must check for null.
     */
    private List<String> getFailReportPolicyData(String type) {
        List<String> list = null;

        try {
            String historyJson = "";
            if (TYPE_AGREE.equals(type)) {
                historyJson = KVUtil.getKVService().getCustomizeKV("oversea_policy_tags_file").getString("fail_report_data", "");
            } else if (TYPE_WITHDRAW.equals(type)) {
                historyJson = KVUtil.getKVService().getCustomizeKV("oversea_policy_tags_file").getString("fail_report_withdraw_data", "");
            }

            if (!PreCheck.isAnyBlank(historyJson)) {
                list = GsonUtil.gson().fromJson(historyJson, new TypeToken<List<String>>() {
                }.getType());
            }
        } catch (Exception e) {
            MLog.e("ReportPolicyUtil_getFailReportPolicyData:", e);
        }

        return list;

    }

    /**
     * The key is set to an empty string rather than removed; the save and get methods treat a
     * blank value as an empty queue.
     */
    private void cleanFailReportData(String type) {
        if (TYPE_AGREE.equals(type)) {
            KVUtil.getKVService().getCustomizeKV("oversea_policy_tags_file").putString("fail_report_data", "");
        } else if (TYPE_WITHDRAW.equals(type)) {
            KVUtil.getKVService().getCustomizeKV("oversea_policy_tags_file").putString("fail_report_withdraw_data", "");
        }
    }
}
