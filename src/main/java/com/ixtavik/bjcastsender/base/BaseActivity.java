/*
 * Base activity that hides the support action bar, runs runtime permission requests through a
 * PermissionListener, and throttles repeated clicks. requestRuntimePermission keeps the listener
 * in a field and asks the system only for permissions not yet granted, under request code 1.
 * onRequestPermissionsResult later reports the outcome to that stored listener. If every
 * permission is already granted, onGranted fires at once and no system prompt appears.
 */
package com.ixtavik.bjcastsender.base;

import android.content.pm.PackageManager;
import android.os.Bundle;
import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;
import java.util.List;

public class BaseActivity extends AppCompatActivity {

    private PermissionListener mListener;
    private long lastClick=0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if(getSupportActionBar()!=null){
            getSupportActionBar().hide();
        }
    }

    /**
     * Overwrites any earlier listener, so a second request made before the first answer arrives
     * sends both results to the newer listener.
     */
    public void requestRuntimePermission(String[] permissions, PermissionListener listener){
        List<String> permissionList = new ArrayList<>();
        mListener = listener;
        for(String permission : permissions){
            if(ContextCompat.checkSelfPermission(this,permission)!= PackageManager.PERMISSION_GRANTED){
                permissionList.add(permission);
            }
        }
        if(!permissionList.isEmpty()){
            // Request code 1 is the only code onRequestPermissionsResult acts on; results for
            // other codes are passed to super and otherwise ignored.
            ActivityCompat.requestPermissions(this,permissionList.toArray(new String[permissionList.size()]),1);
        }else{
            listener.onGranted();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch(requestCode){
            case 1:
                // An empty result array, which Android delivers when the request is interrupted,
                // calls neither onGranted nor onDenied.
                if(grantResults.length>0){
                    List<String> deniedPermissions = new ArrayList<>();
                    for(int i=0;i<grantResults.length;i++){
                        int grantResult = grantResults[i];
                        String permission = permissions[i];
                        if(grantResult!=PackageManager.PERMISSION_GRANTED){
                            deniedPermissions.add(permission);
                        }
                    }
                    if(deniedPermissions.isEmpty()){
                        mListener.onGranted();
                    }else{
                        mListener.onDenied(deniedPermissions);
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * Returns true and records the time only when at least 500 ms have passed since the last
     * accepted click. Because lastClick starts at 0, the first call is always true. For example,
     * calls at 1000 ms and 1300 ms give true, then false.
     */
    protected boolean isFastClick() {
        long time = System.currentTimeMillis();
        if (time - lastClick >= 500) {
            lastClick = time;
            return true;
        }
        return false;
    }
}
