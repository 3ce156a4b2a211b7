/*
 * Checks whether an older leftover package is installed and, if it is, asks in a dialog whether to
 * remove it. onCreate sets the layout and then runs the check; confirming hands the same package
 * name to the system uninstall screen, while cancelling closes the activity.
 */
package com.renlavik.edu;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;

public class UninstallActivity extends Activity {
	ClientModel clientModel = null;
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
	 	clientModel = ClientModel.getInstance();
        setContentView(R.layout.main);
        doUninstalled();
    }
    
    public  void   doUninstalled(){
    	String  package_name =  "com.renlavik.eedu";
    	PackageInfo  info  =  null;
    	try{
    		
    		// A missing package throws NameNotFoundException, which leaves info null so no dialog
    		// appears.
    		info  =  getPackageManager().getPackageInfo(package_name,0);
    		
    	}  catch(PackageManager.NameNotFoundException  e){
    		info  =  null;
    		e.printStackTrace();
    	}
    	
    	// When the package is absent, the activity simply stays open on the main layout.
    	if(info !=  null){
    		//有旧版本残留则卸载
    		StringBuffer  sb  =  new StringBuffer();
			
			sb.append("由于版本兼容问题，需要卸载上个版本残留文件");
			sb.append("是否立卸载？");
			
			Dialog dialog = new AlertDialog.Builder(this)
			            .setTitle("软件卸载")
			            .setMessage(sb.toString())
			            .setPositiveButton("取消",new DialogInterface.OnClickListener(){//取消按钮监听
			                public void onClick(DialogInterface dialog,int which){
						    	// The positive button carries the cancel label and only closes
						    	// this activity.
						    	UninstallActivity.this.finish();
			                }
			            })
			            .setNegativeButton("确定",new DialogInterface.OnClickListener(){//确定按钮监听类
			                public void onClick(DialogInterface dialog,int which){
			                	uninstalled();
			                }
			            })
			            .create();//创建
			dialog.show();
			
    	}
    	
    }
    
    
   
    public void uninstalled(){
    	// This must name the same package as package_name in doUninstalled, since the check and
    	// the removal spell it out separately.
    	Uri   packageURI    =Uri.parse("package:com.renlavik.eedu");
		Intent uninstallIntent=new Intent(Intent.ACTION_DELETE,packageURI);
		// The system delete screen asks its own confirmation.
		startActivity(uninstallIntent);
    }
}
