package com.ixtavik.project.media;

import com.ixtavik.project.ctrl.BJCastModule;

/**
 * Holds a marker that create sets; sendAudio and destroy check it.
 */
public class MediaSession {
    private long jniHandle = 0;
    public MediaSession(){

    }
    public boolean create(MediaStreamInfo videoStreamInfo, MediaStreamInfo audioTracksInfo){
        // no native session is created; the handle only marks the session as active
        jniHandle = 1 ;
        return jniHandle!=0;
    }

    public void send(byte[] buffer,int bufferLen, long timestamp){
        // Video timestamps go out on a 90 kHz clock; 1,000,000 becomes 90,000. Video is sent even
        // before create.
        long ts = timestamp*9/100;
        BJCastModule.getInstance().sendVideo(buffer,bufferLen,ts);
    }

    public void sendAudio(byte[] buffer,int bufferLen, long timestamp){
        if(jniHandle!=0) {
            // Audio is sent only after create; its timestamp goes out scaled by 48/1000, so
            // 1,000,000 becomes 48,000.
            long ts = timestamp*48/1000;
            BJCastModule.getInstance().sendAudio(buffer,bufferLen,ts);
        }
    }

    public void destroy(){
        if(jniHandle!=0){
            jniHandle = 0;
        }
    }
}
