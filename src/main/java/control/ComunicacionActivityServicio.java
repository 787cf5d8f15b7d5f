/*
 * Android Handler that keeps the JSONObject carried by the last message it received, so a caller
 * can read it later through getJson.
 */
package control;

import android.os.Handler;
import android.os.Message;

import org.json.JSONObject;

public class ComunicacionActivityServicio extends Handler {
	
	private JSONObject json;
	 
    @Override
    public void handleMessage(Message msg) {
    	json = (JSONObject) msg.obj;
    }

	public JSONObject getJson() {
		return json;
	}

	public void setJson(JSONObject json) {
		this.json = json;
	}
}
