/*
 * Shows the settings screen: account actions, clearing downloaded music, a feedback email, and two
 * switches backed by Prefs for HD video and screen auto-lock. The auto-lock switch also drives a
 * partial wake lock. It is taken when the view is built or resumed with the switch on, and let go
 * in onPause or when the switch is turned off. onResume refreshes the profile and logout rows
 * through showButtons, so returning from the sign-in or profile activity updates them. Logout and
 * clearing downloads both ask for confirmation through Utility.confirm first.
 */
package com.obtania.fragments;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.obtania.app.App;
import com.obtania.app.R;
import com.obtania.app.activity.ActivitySignin;
import com.obtania.app.activity.ActivityWelcomeProfile;
import com.obtania.database.SyncItem;
import com.obtania.util.Prefs;
import com.obtania.util.Utility;

public class FragmentSettings extends FragmentBase implements View.OnClickListener
{
	private Switch switchVideo = null;
	private Switch switchLock = null;

	private LinearLayout layoutProfile = null;
	private LinearLayout layoutLogout = null;
	private LinearLayout layoutClear = null;
	private LinearLayout layoutContact = null;

	private TextView textAccount = null;
	private TextView textOptions = null;
	private TextView textVideos = null;
	private TextView textLock = null;

	private TextView textProfile = null;
	private TextView textLogout = null;
	private TextView textClear = null;
	private TextView textContact = null;

	private PowerManager.WakeLock wakelock = null;
	private PowerManager powermanager = null;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View view = inflater.inflate(R.layout.fragment_settings1, null);

		powermanager = (PowerManager) getActivity().getSystemService(Context.POWER_SERVICE);
		// A new wake lock object is created each time the view is created, and onPause lets it go.
		// Wake locks are reference counted by default: each acquire() adds one count and each
		// release() removes one.
		wakelock = powermanager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.ON_AFTER_RELEASE, "INFO");

		textAccount = (TextView) view.findViewById(R.id.txt_account_setting);
		
		layoutProfile = (LinearLayout) view.findViewById(R.id.layoutProfile);
		textProfile = (TextView) view.findViewById(R.id.textProfile);
		
		layoutLogout = (LinearLayout) view.findViewById(R.id.layoutLogout);
		textLogout = (TextView) view.findViewById(R.id.textLogout);
		
		layoutClear = (LinearLayout) view.findViewById(R.id.layoutClear);
		textClear = (TextView) view.findViewById(R.id.textClear);

		layoutContact = (LinearLayout) view.findViewById(R.id.layoutContact);
		textContact = (TextView) view.findViewById(R.id.textContact);
		
		textOptions = (TextView) view.findViewById(R.id.txt_options);
		textVideos = (TextView) view.findViewById(R.id.txt_hd_videos);
		textLock = (TextView) view.findViewById(R.id.txt_screen_auto_lock);
		
		textAccount.setTypeface(App.face_menu, Typeface.BOLD);
		textProfile.setTypeface(App.face_menu, Typeface.BOLD);
		textLogout.setTypeface(App.face_menu, Typeface.BOLD);
		textClear.setTypeface(App.face_menu, Typeface.BOLD);
		textContact.setTypeface(App.face_menu, Typeface.BOLD);
		textOptions.setTypeface(App.face_menu, Typeface.BOLD);
		textVideos.setTypeface(App.face_menu, Typeface.BOLD);
		textLock.setTypeface(App.face_menu, Typeface.BOLD);

		layoutLogout.setOnClickListener(this);
		layoutProfile.setOnClickListener(this);
		layoutContact.setOnClickListener(this);
		layoutClear.setOnClickListener(this);
		
		switchVideo = (Switch) view.findViewById(R.id.switch_hd_video);
		switchLock = (Switch) view.findViewById(R.id.switch_auto_lock);

		// Both switches default to on: a missing preference is written as true before it is read
		// back.
		if(Prefs.containsHD(getActivity()) == false) Prefs.setHD(getActivity(), true);
		if(Prefs.containsAutoLock(getActivity()) == false) Prefs.setAutoLock(getActivity(), true);

		switchVideo.setChecked(Prefs.getHD(getActivity()));
		switchLock.setChecked(Prefs.getAutoLock(getActivity()));

		// Applies the stored auto-lock choice as soon as the view is built.
		if(switchLock.isChecked() == true) wakelock.acquire();
		else { if(wakelock.isHeld() == true) wakelock.release(); }

		switchVideo.setOnClickListener(new View.OnClickListener()
		{
		    @Override
		    public void onClick(View view)
		    {
		    	// Saves the switch state on each tap.
		    	Prefs.setHD(getActivity(), switchVideo.isChecked());
		    }
		});

		switchLock.setOnClickListener(new View.OnClickListener()
		{
		    @Override
		    public void onClick(View view)
		    {
		    	// The new choice is saved first, then the wake lock is taken or let go to match
		    	// it.
		    	Prefs.setAutoLock(getActivity(), switchLock.isChecked());

				if(switchLock.isChecked() == true) wakelock.acquire();
				else { if(wakelock.isHeld() == true) wakelock.release(); }
		    }
		});

		return view;
	}

	@Override
	public void onResume()
	{
		super.onResume();
		showButtons();
		// The lock let go in onPause is taken again for the stored choice.
		if(switchLock.isChecked() == true && wakelock.isHeld() == false) wakelock.acquire();
	}

	@Override
	public void onPause()
	{
		super.onPause();
		// The lock holds only while this screen shows, so none is left held once it is gone.
		if(wakelock.isHeld() == true) wakelock.release();
	}

	@Override
	public void onClick(View view)
	{
		if(view == layoutProfile)
		{
			profile();
		}
		else if(view == layoutLogout)
		{
			Utility.confirm(getActivity(), getString(R.string.app_name), "Are you sure you want to logout?", new Runnable()
			{
				@Override
				public void run()
				{
					logout();
				}
			}, null);
		}
		else if(view == layoutClear)
		{
			Utility.confirm(getActivity(), getString(R.string.app_name), "Are you sure you want to delete all downloaded music?", new Runnable()
			{
				@Override
				public void run()
				{
					clearSyncs();
				}
			}, null);
		}
		else if(view == layoutContact)
		{
			contact();
		}
	}

	private void clearSyncs()
	{
		// Files are deleted only for rows whose SyncItem.delete() returns true; rows that fail
		// keep their files.
		for(SyncItem sync: SyncItem.load())
		{
			if(sync.delete())
			{
				Utility.deleteFile(sync.image);
				Utility.deleteFile(sync.download);
			}
		}

		// Tells App that the synced list must be reloaded. The toast shows whether or not every
		// delete succeeded.
		App.reloadSync = true;

		Utility.toast(getActivity(), "All synced music deleted!");
	}

	private void contact()
	{
		Intent emailIntent = new Intent(Intent.ACTION_SEND);
		emailIntent.setType("message/rfc822");
		emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[] { getString(R.string.feedback_email) });
		emailIntent.putExtra(Intent.EXTRA_SUBJECT, "Caltex Music Android App Feedback");

		// The body begins with two blank lines, followed by the device maker and model and then
		// the Android release.
		String emailMessage = "\n\nManufacturer : " + Build.MANUFACTURER + " " + Build.MODEL + "\n";

		emailMessage += "Android Version : " + Build.VERSION.RELEASE;

		emailIntent.putExtra(Intent.EXTRA_TEXT, emailMessage);

		try
		{
			// createChooser lets the user pick among apps that handle message/rfc822; if none can
			// be started, a toast is shown instead.
			startActivity(Intent.createChooser(emailIntent, "Send Feedback Using"));
		}
		catch(ActivityNotFoundException e)
		{
			Toast.makeText(getActivity(), "No email client installed.", Toast.LENGTH_LONG).show();
		}
	}

	private void showButtons()
	{
		if(Prefs.hasAccount(getActivity()))
		{
			textProfile.setText("EDIT PROFILE");
			layoutLogout.setVisibility(View.VISIBLE);
		}
		else
		{
			textProfile.setText("LOGIN OR SIGNUP");
			// INVISIBLE rather than GONE keeps the logout row's space in the layout when signed
			// out.
			layoutLogout.setVisibility(View.INVISIBLE);
		}
	}

	private void profile()
	{
		if(Prefs.hasAccount(getActivity()))
		{
			startActivity(new Intent(getActivity(), ActivityWelcomeProfile.class));
		}
		else
		{
			Intent intent = new Intent(getActivity(), ActivitySignin.class);
			intent.putExtra("showback", true);
			startActivity(intent);
		}
	}

	private void logout()
	{
		// After App.logout, showButtons at once switches the profile label to the sign-in text and
		// hides the logout row.
		App.logout(getActivity(), null, null);
		showButtons();
	}
}
