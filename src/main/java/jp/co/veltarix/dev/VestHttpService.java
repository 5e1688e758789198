/*
 * getUrl picks an endpoint string by Vest.isDebug(); auth_new only writes a log line.
 */
package jp.co.veltarix.dev;

import jp.co.veltarix.dev.vplug.App;

public class VestHttpService {
    static private String getUrl(){
        String endpoint=Vest.isDebug() ? "" : "";
        return endpoint;
    }
    static public void auth_new(){

        App.Log.d("auth_new", "認証終了!!!!!");
    }

}
