/*
 * Keeps lists of services and interfaces, passes each lifecycle call to every service and then
 * every interface, and lets code find them by name. onCreate records this activity in JniLib,
 * loads the engine, and gives each item the activity before its onCreate.
 */
package com.lanlerel.px;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import java.util.ArrayList;

/**
 * Loads the engine and hands the lifecycle to its services and interfaces. Subclasses fill both
 * lists before onCreate; services are started before interfaces.
 */
public abstract class PXActivity extends Activity
{
	protected ArrayList<PXService> m_Services = new ArrayList<PXService>();
	protected ArrayList<PXInterface> m_Interfaces = new ArrayList<PXInterface>();

	protected abstract void LoadJNILib();

	/**
	 * A linear search by getServiceName: the first match wins, and null means there is no match.
	 */
	public PXService getService(String name)
	{
		for (PXService service : m_Services)
		{
			if (service.getServiceName().equals(name))
				return service;
		}
		return null;
	}

	public PXInterface getInterface(String name)
	{
		for (PXInterface pxInterface : m_Interfaces)
		{
			if (pxInterface.getTypeName().equals(name))
				return pxInterface;
		}
		return null;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Set before LoadJNILib and before any service starts, so both can reach the activity
		// through JniLib.
		JniLib.setActivity(this);
		LoadJNILib();

		for (PXService service : m_Services)
		{
			// The activity is handed over here, so m_Activity is null in constructors and usable
			// from onCreate on.
			service.m_Activity = this;
			service.onCreate(savedInstanceState);
		}
		for (PXInterface pxInterface : m_Interfaces)
		{
			pxInterface.m_Activity = this;
			pxInterface.onCreate(savedInstanceState);
		}
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		for (PXService service : m_Services)
			service.onResume();
		for (PXInterface pxInterface : m_Interfaces)
			pxInterface.onResume();
	}

	@Override
	protected void onPause()
	{
		// Pause and destroy run the items before the base call, while resume runs them after it.
		for (PXService service : m_Services)
			service.onPause();
		for (PXInterface pxInterface : m_Interfaces)
			pxInterface.onPause();
		super.onPause();
	}

	@Override
	protected void onDestroy()
	{
		for (PXService service : m_Services)
			service.onDestroy();
		for (PXInterface pxInterface : m_Interfaces)
			pxInterface.onDestroy();
		super.onDestroy();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		// Every item sees every result, so each must check requestCode itself.
		for (PXService service : m_Services)
			service.onActivityResult(requestCode, resultCode, data);
		for (PXInterface pxInterface : m_Interfaces)
			pxInterface.onActivityResult(requestCode, resultCode, data);
	}
}
