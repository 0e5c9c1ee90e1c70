/*
 * Static checks of runtime permissions, all made against the context CallController holds. Each
 * has-method returns true only when every permission it names is granted; for example,
 * hasCallPermissions needs both CALL_PHONE and READ_PHONE_STATE. isRingtonePlayable works
 * differently: it probes the phone ringtone with a throwaway MediaPlayer when audio is enabled and
 * external storage write is not granted.
 */
package com.belrito.android.common.permissions;

import android.Manifest;
import android.content.pm.PackageManager;
import android.media.MediaPlayer;
import android.net.Uri;

import com.belrito.android.common.calls.CallTonePlayer;
import com.belrito.android.common.calls.controller.CallController;

public final class Permissions 
{   
	public static boolean hasRecordAudioPermission()
    {
        if ( android.support.v4.content.ContextCompat.checkSelfPermission(CallController.getInstance().getContext(), Manifest.permission.RECORD_AUDIO) 
                  == PackageManager.PERMISSION_GRANTED)
        {
            return true;
        }
        return false;
    }
    
    public static boolean hasCameraAndAudioPermission()
    {
        // Both camera and record-audio must be granted; the audio check runs only if the camera
        // check passes.
        if ( android.support.v4.content.ContextCompat.checkSelfPermission(CallController.getInstance().getContext(), Manifest.permission.CAMERA)
                == PackageManager.PERMISSION_GRANTED &&
                android.support.v4.content.ContextCompat.checkSelfPermission(CallController.getInstance().getContext(), Manifest.permission.RECORD_AUDIO) 
                == PackageManager.PERMISSION_GRANTED)
        {
            return true;
        }
        return false;
    }
    
    public static boolean hasCallPermissions()
    {
        if (android.support.v4.content.ContextCompat.checkSelfPermission(CallController.getInstance().getContext(), Manifest.permission.CALL_PHONE)
                == PackageManager.PERMISSION_GRANTED &&    
                android.support.v4.content.ContextCompat.checkSelfPermission(CallController.getInstance().getContext(), Manifest.permission.READ_PHONE_STATE)
                == PackageManager.PERMISSION_GRANTED)
        {   
            return true;
        }
        return false;
    }
    
    public static boolean hasContactsPermission()
    {
        // Contacts access here requires both READ_CONTACTS and GET_ACCOUNTS.
        if ((android.support.v4.content.ContextCompat.checkSelfPermission(CallController.getInstance().getContext(), Manifest.permission.READ_CONTACTS)
                == PackageManager.PERMISSION_GRANTED) && 
                (android.support.v4.content.ContextCompat.checkSelfPermission(CallController.getInstance().getContext(), Manifest.permission.GET_ACCOUNTS)
                == PackageManager.PERMISSION_GRANTED))
        {
            return true;
        }
            
        return false;
    }
    public static boolean hasCameraStoragePermission()
    {
        // Camera plus external storage write, both required.
        if (( android.support.v4.content.ContextCompat.checkSelfPermission(CallController.getInstance().getContext(), Manifest.permission.CAMERA)
                == PackageManager.PERMISSION_GRANTED) && 
                ( android.support.v4.content.ContextCompat.checkSelfPermission(CallController.getInstance().getContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE)) 
                == PackageManager.PERMISSION_GRANTED) 
        {
            return true;
        }
        
        return false;
    }
    
	public static boolean isRingtonePlayable()
    { 
	    // When audio is disabled or storage write is granted, no probe runs and the ringtone
	    // counts as playable.
	    if (CallController.getInstance().isAudioEnabled() &&   
		        ( android.support.v4.content.ContextCompat.checkSelfPermission(CallController.getInstance().getContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE)) 
		        != PackageManager.PERMISSION_GRANTED)
		{
	        String phoneRingTone = CallTonePlayer.getPhoneRingToneStr
	                (CallController.getInstance().getContext());
            Uri ring = null;
            MediaPlayer mediaPlayer = null;
            try
            {
                ring = Uri.parse(phoneRingTone);
                mediaPlayer = new MediaPlayer();
                // Setting the data source is the probe: any exception while parsing the ringtone
                // string or setting the source yields false.
                mediaPlayer.setDataSource(CallController.getInstance().getContext(), ring);
            }
            catch (Exception e)
            {
                return false;
            }
            finally
            {
                // The finally block runs on both the success path and the false return, so the
                // probe player is released either way.
                if (mediaPlayer != null)
                {
                    mediaPlayer.release();
                }
            }
		}
        return true;
    }
}
