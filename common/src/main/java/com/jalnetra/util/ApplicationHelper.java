package com.jalnetra.util;

import android.app.ActivityManager;
import android.content.Context;

import com.jalnetra.backbone.runtime.FieldMetadata;
import com.jalnetra.backbone.runtime.MethodMetadata;
import com.jalnetra.backbone.runtime.OnEnterToggle;
import com.jalnetra.backbone.runtime.OnThrowToggle;
import com.jalnetra.backbone.runtime.RT;
import com.jalnetra.backbone.runtime.UserClass;

import java.util.List;

/**
 * Helper methods regarding application state
 */
@UserClass
public class ApplicationHelper
{
	@OnEnterToggle
	static private boolean $ON_ENTER_TOGGLE;
	@OnThrowToggle
	static private boolean $ON_THROW_TOGGLE;
	static {RT.onClassInit(ApplicationHelper.class, -3039439500599480160L, -3039439500599480160L);}
	/**
	 * This is compared with the text after the colon in the process name, so a process named
	 * pkg:iabprovider matches.
	 */
	@FieldMetadata(field = 718591185534617955L)
	private static final String IAB_CONTENT_RESOLVER_SUBPROCESS_NAME = "iabprovider";

	public ApplicationHelper() {
		try {
			if ($ON_ENTER_TOGGLE) {
				RT.onEnter(-2362609259984948987L, null);}
		} catch (Throwable $ae$) {
			if ($ON_THROW_TOGGLE) {
				RT.onThrow($ae$, -2362609259984948987L, null);}
			throw $ae$;
		}
	}

	/**
	 * Determines if the current process is running as a sub-process
	 *
	 * @param ctx current context
	 * @return true if running as a sub-process
	 */
	public static boolean isRunningOnSubProcess ( Context ctx )
	{
		try {
			if ($ON_ENTER_TOGGLE) {
				RT.onEnter(247654660076130569L, null, ctx);}
			String subProcessName = getSubProcessName(ctx);
			return subProcessName != null;
		} catch (Throwable $ae$) {
			if ($ON_THROW_TOGGLE) {
				RT.onThrow($ae$, 247654660076130569L, null, ctx);}
			throw $ae$;
		}
	}

	/**
	 * Determines if the current process is running as the IAB Content Resolver
	 * sub-process
	 *
	 * @param ctx current context
	 * @return true if running as the IAB Content Resolver sub-process
	 */
	public static boolean isRunningOnIabContentResolverSubProcess ( Context ctx )
	{
		try {
			if ($ON_ENTER_TOGGLE) {
				RT.onEnter(2226398009110969708L, null, ctx);}
			String subProcessName = getSubProcessName(ctx);
			return subProcessName != null && subProcessName.equals(IAB_CONTENT_RESOLVER_SUBPROCESS_NAME);
		} catch (Throwable $ae$) {
			if ($ON_THROW_TOGGLE) {
				RT.onThrow($ae$, 2226398009110969708L, null, ctx);}
			throw $ae$;
		}
	}

	/**
	 * Get the sub-process name
	 *
	 * @param context the current context
	 * @return the sub-process name, or null if not running on a sub-process
	 */
	@MethodMetadata(method = -1373011041334689608L)
	private static String getSubProcessName ( Context context )
	{
		// The hook runs in its own try, so its failures propagate, while failures in the lookup
		// below are swallowed.
		try {
			if ($ON_ENTER_TOGGLE) {
				RT.onEnter(-4986559703413415400L, null, context);}
		} catch (Throwable $ae$) {
			if ($ON_THROW_TOGGLE) {
				RT.onThrow($ae$, -4986559703413415400L, null, context);}
			throw $ae$;
		}
		try {
			// This starts empty rather than null, so when no entry matches this pid the colon
			// check below still works and yields null.
			String subProcessName = "";
			int pid = android.os.Process.myPid();
			ActivityManager am = (( ActivityManager )context.getSystemService(Context.ACTIVITY_SERVICE));
			List<ActivityManager.RunningAppProcessInfo> procList = am.getRunningAppProcesses();
			// A null list counts as not running on a sub-process.
			if (procList == null) {
				return null;}
			for (ActivityManager.RunningAppProcessInfo proc:procList) {
				if (proc.pid == pid) {
					subProcessName = proc.processName;
					break;}}
			// Only the text after the first colon is kept. A process name without a colon gives
			// null.
			if (subProcessName.contains(":"))
				subProcessName = subProcessName.substring(subProcessName.indexOf(':') + 1);
			else
				subProcessName = null;
			return subProcessName;
		} catch (Throwable e) {
			// any failure is treated as not running on a sub-process
		}
		return null;
	}
}
