/*
 * Turns an entry URL into a call to a HonguLib.UrlCourseJump JavaScript function in the Cordova
 * web view. The constructor records which marker was found and splits the text after it on "/";
 * useCourseJump later picks the jump from that marker.
 */
package tw.net.renneno.hongu.general.url;

import android.net.Uri;

import org.apache.cordova.CordovaWebView;
import org.json.JSONObject;

public class UrlCourseJump {
    private String[] parameterArray = null ;
    private String searchText ;
    private boolean fromUrl = false ;

    public UrlCourseJump(String urlEntryString) {
        searchText = "" ;
        String parameter = "" ;
        String jumpKind = "" ;
        // The markers are checked in the order course, program, folder, and each match overwrites
        // the last. For example, "x/course/1/program/a/b" first yields "1/program/a/b", then "a/b"
        // with kind "program/".
        if (urlEntryString != null) {
            if (urlEntryString.contains("course")) {
                jumpKind = "course/";
                int index = (urlEntryString.indexOf(jumpKind) + jumpKind.length());
                parameter = urlEntryString.substring(index);
            }

            if (urlEntryString.contains("program")) {
                jumpKind = "program/";
                int index = (urlEntryString.indexOf(jumpKind) + jumpKind.length());
                parameter = urlEntryString.substring(index);
            }

            if (urlEntryString.contains("folder")) {
                jumpKind = "folder/";
                int index = (urlEntryString.indexOf(jumpKind) + jumpKind.length());
                parameter = urlEntryString.substring(index);
            }

            // With no marker, the parameter stays "", the kind stays "", and useCourseJump falls
            // to the default branch and does nothing.
            parameterArray = parameter.split("/");
            fromUrl = true ;
            searchText = jumpKind;
        }
    }

    public void useCourseJump(CordovaWebView appView){
        // fromUrl is false only when the constructor got null, and parameterArray is then null, so
        // this guard keeps the jumps from reading it.
        if(fromUrl){
            switch (searchText){
                case "course/":
                    courseJump(appView) ;
                    break ;
                case "program/":
                    programJump(appView) ;
                    break ;
                case "folder/":
                    folderJump(appView) ;
                    break ;
                default:
                    break ;
            }
        }
    }

    /**
     * Needs at least four path segments after "course/"; with fewer it does nothing.
     */
    private void courseJump(CordovaWebView appView) {//跳往課程頁面
        if (parameterArray.length < 4) return;
        String uuid = toJsString(parameterArray[0]) ;
        String folderId = toJsString(parameterArray[1]) ;
        String cwid = toJsString(parameterArray[2]);
        String classFoldername = toJsString(parameterArray[3]);

        String javascript = uuid + "," + folderId + "," + cwid + "," + classFoldername;
        appView.loadUrl("javascript:HonguLib.UrlCourseJump.jumpCoursePage(" + javascript + ");");
    }

    /**
     * Needs at least two path segments after "program/"; with fewer it does nothing.
     */
    private void programJump(CordovaWebView appView) {//跳往主頁面
        if (parameterArray.length < 2) return;
        String uuid = toJsString(parameterArray[0]);
        String folderId = toJsString(parameterArray[1]);
        String javascript = uuid + "," + folderId ;
        appView.loadUrl("javascript:HonguLib.UrlCourseJump.jumpProgramPage(" + javascript + ");");
    }

    /**
     * Only the first segment after "folder/" is passed to the page.
     */
    private void folderJump(CordovaWebView appView) {
        String uuid = toJsString(parameterArray[0]);
        appView.loadUrl("javascript:HonguLib.UrlCourseJump.jumpDocCenterPage(" + uuid + ");");
    }

    /**
     * Percent-decodes the segment and quotes it as a JavaScript string literal. It then writes
     * each % as %25 so the sign reaches the script intact when the javascript: URL is decoded. For
     * example, "50%25off" becomes "50%off", then "\"50%off\"", then "\"50%25off\"".
     */
    private static String toJsString(String value) {
        return JSONObject.quote(Uri.decode(value)).replace("%", "%25");
    }
}
