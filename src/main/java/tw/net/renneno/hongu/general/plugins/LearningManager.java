/*
 * Keeps a learning session's start time, end time and PDF number in static fields and passes them
 * between native code and the web page. The static no-argument methods, called from native code,
 * fill a field only while it is empty and then call a General.api.LearningManager function in the
 * page. onLearningResume empties all three so they can be set again. The instance methods are
 * actions the page calls through HonguPluginBase to set or read the same fields.
 */
package tw.net.renneno.hongu.general.plugins;

import android.webkit.ValueCallback;

import org.apache.cordova.CallbackContext;
import org.json.JSONArray;
import org.json.JSONException;

import tw.net.renneno.hongu.general.HonguActivity;

public class LearningManager extends HonguPluginBase {
    /**
     * The three fields start as null, so onLearningResume must run before any static setter;
     * otherwise that setter's equals check throws.
     */
    private static String START_TIME;
    private static String END_TIME;
    private static String PDF_NUM;
    private static String JAVASCRIPT = "HonguLib.Utility.getLocalTime();";

    public static void setLearningStartTime() {
        if (START_TIME.equals("")) {
            String javascriptUri = "javascript:" + JAVASCRIPT;
            // evaluateJavascript hands back the script's result in JSON form, so a string time
            // arrives with its quotes.
            HonguActivity.getInstance().getAppView().evaluateJavascript(javascriptUri, new ValueCallback<String>() {
                @Override
                public void onReceiveValue(String s) {
                    START_TIME = s;
                    HonguActivity.getInstance().loadUrl("javascript:General.api.LearningManager.getLearningStartTime();");
                }
            });
        }
    }

    public static void setLearningEndTime() {
        if (END_TIME.equals("")) {
            String javascriptUri = "javascript:" + JAVASCRIPT;
            HonguActivity.getInstance().getAppView().evaluateJavascript(javascriptUri, new ValueCallback<String>() {
                @Override
                public void onReceiveValue(String s) {
                    END_TIME = s;
                    HonguActivity.getInstance().loadUrl("javascript:General.api.LearningManager.getLearningEndTime();");
                }
            });
        }
    }

    public static void setLearningPdfNum(String pdfNum) {
        if (PDF_NUM.equals("")) {
            PDF_NUM = pdfNum;
            // pdfNum is put into the script unquoted, so '3' gives getLearningPdfNum(3).
            HonguActivity.getInstance().loadUrl("javascript:General.api.LearningManager.getLearningPdfNum(" + PDF_NUM + ");");
        }
    }

    public static void postLearningTime() {
        HonguActivity.getInstance().loadUrl("javascript:General.api.LearningManager.gameUploadNodeRecord();");
    }

    public static void onLearningResume() {
        START_TIME = "";
        END_TIME = "";
        PDF_NUM = "";
    }

    public void setLearningStartTime(JSONArray args, CallbackContext callbackContext) throws JSONException {
        START_TIME = args.getString(0);
        callbackContext.success(START_TIME);
    }

    public void getLearningStartTime(JSONArray args, CallbackContext callbackContext) {
        callbackContext.success(START_TIME);
    }

    public void setLearningEndTime(JSONArray args, CallbackContext callbackContext) throws JSONException {
        END_TIME = args.getString(0);
        callbackContext.success(END_TIME);
    }

    public void getLearningEndTime(JSONArray args, CallbackContext callbackContext) {
        callbackContext.success(END_TIME);
    }

    public void getLearningPdfNum(JSONArray args, CallbackContext callbackContext) {
        callbackContext.success(PDF_NUM);
    }
}
