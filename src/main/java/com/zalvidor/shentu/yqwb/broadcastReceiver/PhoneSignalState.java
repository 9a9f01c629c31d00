/*
 * Logs the signal strength on each change: its full text, the twelfth space-separated part when
 * present, the GSM asu with a dBm estimate, and the CDMA dBm. Nothing is reported beyond the log.
 */
package com.zalvidor.shentu.yqwb.broadcastReceiver;

import android.telephony.PhoneStateListener;
import android.telephony.SignalStrength;

import com.zalvidor.shentu.yqwb.util.Tools;

public class PhoneSignalState extends PhoneStateListener
{
	@Override
	public void onSignalStrengthsChanged(SignalStrength signalStrength) 
	{
		super.onSignalStrengthsChanged(signalStrength);

		String signalStrengthString = signalStrength.toString();
		Tools.log(signalStrengthString);
		
		String []params = signalStrengthString.split(" ");

		// Older platforms' text has fewer parts: then there is no twelfth to log.
		if (params.length > 11) {
			Tools.log("params = " + params[11]);
		}
		
		int gsmSignal = signalStrength.getGsmSignalStrength();
		// Turns asu into dBm: asu 15 gives 15 * 2 - 113 = -83 dBm, and asu 0 gives -113.
		int dbm = gsmSignal * 2 - 113;
		Tools.log("GSM 信号强度asu :" + signalStrength.getGsmSignalStrength() + "   dBm :" + dbm);
		
		int cdmaDbm = signalStrength.getCdmaDbm();
		Tools.log("cdma dbm = " + cdmaDbm);
	}
	
	
	
}
