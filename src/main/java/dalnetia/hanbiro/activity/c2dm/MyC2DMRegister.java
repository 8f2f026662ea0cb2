/*
 * Starts push registration and reports the outcome to one listener. The constructor immediately
 * registers a receiver for the UPDATE_UI broadcast. registerC2DM reports C2DM_NO_ACCOUNT at once
 * if the device has no account of type "com.google"; otherwise it asks C2DMessaging to register,
 * and the result later arrives as that broadcast. Call unregisterReceiver with the same context to
 * release the receiver.
 */
package dalnetia.hanbiro.activity.c2dm;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.google.android.c2dm.C2DMessaging;

import java.util.ArrayList;

public class MyC2DMRegister {
	
	
	/**
	 * Same action string that DeviceRegistrar broadcasts after storing the registration id.
	 */
	public static final String UPDATE_UI_ACTION = "com.Hanbiro.GroupwareTalk.UPDATE_UI";
	private IMyC2DMListener listener;
	private Context context;
	
	public interface IMyC2DMListener {
		public static int C2DM_SUCCESS=1;
		public static int C2DM_FAIL=2;
		public static int C2DM_NO_ACCOUNT=3;
		
		
		public void completedRegisterC2DM(int status,String msg);
		
	}
	
	public MyC2DMRegister(Context context) {
		this.context=context;
		// The receiver is active before any listener is set, so a result that arrives earlier is
		// dropped by the null checks.
		context.registerReceiver(mUpdateUIReceiver, new IntentFilter(UPDATE_UI_ACTION));
		
	}
	
	public void setListener(IMyC2DMListener listener) {
		this.listener=listener;
	}
	
	public void registerC2DM()  {
		
		String[] googles=getGoogleAccounts(context);
		// An empty array means no account of type "com.google" was found, and registration is not
		// attempted.
		if (googles.length==0) {
			if (listener!=null) {
				listener.completedRegisterC2DM(IMyC2DMListener.C2DM_NO_ACCOUNT,"");
			}
		} else {
			C2DMessaging.register(context, DeviceRegistrar.SENDER_ID);
		}
		
		
	}
	
	
	private String[] getGoogleAccounts(Context context) {
		ArrayList<String> googleAccounts=new ArrayList<String>(); 
        
        Account[] accounts = AccountManager.get(context).getAccounts();
        for (Account account : accounts) {
                if (account.type.equals("com.google")) {
                        googleAccounts.add(account.name);
                }
        }
        
        String[] rs=new String[googleAccounts.size()];
        googleAccounts.toArray(rs);
        
        return rs;
	}
	
	
	private final BroadcastReceiver mUpdateUIReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A missing extra defaults to ERROR_STATUS. Every status other than REGISTERED_STATUS,
            // including UNREGISTERED_STATUS, is reported as C2DM_FAIL with an empty message.
            int status = intent.getIntExtra(DeviceRegistrar.STATUS_EXTRA, DeviceRegistrar.ERROR_STATUS);
           
            
            if (status == DeviceRegistrar.REGISTERED_STATUS) {
            	
            	if (listener!=null) {
            		listener.completedRegisterC2DM(IMyC2DMListener.C2DM_SUCCESS,"");
            	}
            	
            } else  {
            	if (listener!=null) {
            		listener.completedRegisterC2DM(IMyC2DMListener.C2DM_FAIL,"");
            	}
            }
            
        }

        
    };
    
    
    public void unregisterReceiver(Context context) {
    	context.unregisterReceiver(mUpdateUIReceiver);
    }

}
