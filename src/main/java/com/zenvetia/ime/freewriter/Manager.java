/*
 * Keeps the data files that the input method reads in the app's private data directory. The copy
 * methods look up raw resources in the package, mostly by name at run time, and write them there
 * through Utility.CopyTo, adding up its return values. isCoreFilesExist and removeCoreFiles walk
 * the same list of names, and both add four more files when Utility.isJapanEnv is true, so that
 * check must give the same answer across calls for the lists to match what was copied. The storage
 * methods report free and needed space in whole megabytes.
 */
package com.zenvetia.ime.freewriter;

import android.content.Context;
import android.os.Environment;
import android.os.StatFs;

import com.zenvetia.ppbasicsupport.PPLog;

import java.io.File;

public class Manager {
    public static final String TAG = "Manager";
    public static final boolean Settings_Feedback_Enable	= true;
    public static final boolean Settings_Help_Enable		= true;
    /**
     * Unlike the other flags this one is not final, so it is process-wide state that any code can
     * switch at run time.
     */
    public static boolean Settings_Voice_Enable 		= true;	

    public static final boolean Rom_Build = false;
    public static final String Sys_DBPath = "/system/lib";
    /**
     * Free space on the data partition is block size times available blocks, divided by 1024 twice
     * and truncated, so 4096-byte blocks with 5000 free give 20,480,000 bytes and return 19, not
     * 19.53.
     */
    public static long getInternalStorageSize()
	{
		long availableMemory = 0L;
		StatFs statFs = new StatFs(Environment.getDataDirectory().getPath());
		availableMemory = statFs.getBlockSizeLong() * statFs.getAvailableBlocksLong();
		availableMemory = availableMemory / 1024L / 1024L;
		PPLog.debugLog(TAG, "Available MB : " + availableMemory);
		return availableMemory;
	}
	
	/**
	 * Returns megabytes in the same unit as getInternalStorageSize, 15 when Utility.isJapanEnv is
	 * true and 12 otherwise, since that case has extra files to hold.
	 */
	public static long getRequiredStorageSize(Context context)
	{
		long 	requiredSize;
		if(Utility.isJapanEnv(context))
		{
			// 15MB
			requiredSize = 15L;
		}
		else
		{
		    // 12MB
			requiredSize = 12L;
		}
		return requiredSize;
	}
	
	/**
	 * Missing files are skipped and the result of each delete is ignored, so the call never
	 * reports whether anything was removed.
	 */
	public static void removeCoreFiles(Context context)
	{
		PPLog.releaseLog(TAG, "removeCoreFiles");
		removeCoreFile(context, "ppenbig.bin");
		removeCoreFile(context, "ai.dat");
		if(Utility.isJapanEnv(context))
		{
			removeCoreFile(context, "ppenjis.bin");
			removeCoreFile(context, "ai_jis.dat");
			removeCoreFile(context, "phjis30.dat");
			removeCoreFile(context, "phksc30.dat");
		}
		removeCoreFile(context, "pphkcj.bin");
		removeCoreFile(context, "pphkqk.bin");
		removeCoreFile(context, "ppgbpy.bin");
		removeCoreFile(context, "ppb5zy.bin");
	}
	
	/**
	 * True only when the file existed and File.delete succeeded; an absent file gives false
	 * without touching the disk.
	 */
	private static boolean removeCoreFile(Context context, String fileName)
	{
		File coreFile = new File(context.getApplicationInfo().dataDir + "/" + fileName);		
		if(coreFile.exists()) {
			return coreFile.delete();
		}
		return false;
	}
	
	public static boolean isCoreFilesExist(Context context)
	{
		boolean result;
		PPLog.releaseLog(TAG, "isCoreFilesExist");
		// Starts at true and uses non-short-circuit &=, so every file is still checked after a
		// miss and one absent file makes the whole result false.
		result = true;
		result &= isFileExist(context, "ppenbig.bin");
		result &= isFileExist(context, "ai.dat");
		if(Utility.isJapanEnv(context))
		{
			result &= isFileExist(context, "ppenjis.bin");
			result &= isFileExist(context, "ai_jis.dat");
			result &= isFileExist(context, "phjis30.dat");
			result &= isFileExist(context, "phksc30.dat");
		}
		result &= isFileExist(context, "pphkcj.bin");
		result &= isFileExist(context, "pphkqk.bin");
		result &= isFileExist(context, "ppgbpy.bin");
		result &= isFileExist(context, "ppb5zy.bin");
		
		PPLog.debugLog(TAG, "result = " + result);
		return result;
	}
	
	private static boolean isFileExist(Context context, String fileName) 
	{
		File coreFile = new File(context.getApplicationInfo().dataDir + "/" + fileName);
		return coreFile.exists();
	}
	
	/**
	 * Returns the sum of the Utility.CopyTo results for each file it attempts; a file whose
	 * resources are absent is never attempted, so it adds nothing to the count.
	 */
	public static int copyCoreFileForHWR(FreeWriterIme context)
	{
		int errorCount = 0;
		
		// getIdentifier returns 0 when no raw resource has that name, which is how each optional
		// part is detected.
		int idResId = context.getResources().getIdentifier("ppenbig0", "raw", context.getPackageName());
		int idResId2 = context.getResources().getIdentifier("ppenbig1", "raw", context.getPackageName());
		int idResId3 = context.getResources().getIdentifier("ppenbig2", "raw", context.getPackageName());
		int idResId4 = context.getResources().getIdentifier("ppenbig3", "raw", context.getPackageName());
		int idResId5 = context.getResources().getIdentifier("ppenbig4", "raw", context.getPackageName());
		int idResId6 = context.getResources().getIdentifier("ppenbig5", "raw", context.getPackageName());
		int idResId7 = context.getResources().getIdentifier("ppenbig6", "raw", context.getPackageName());
		int idResId8 = context.getResources().getIdentifier("ppenbig7", "raw", context.getPackageName());
		
		// ppenbig.bin is written only when all eight parts exist, and their ids go to one CopyTo
		// call in part order; if any lookup returned 0 the file is skipped without raising
		// errorCount.
		if ((idResId != 0) && (idResId2 != 0) && (idResId3 != 0) && (idResId4 != 0) && (idResId5 != 0) && (idResId6 != 0) && (idResId7 != 0) && (idResId8 != 0))
			errorCount += Utility.CopyTo(context, new int[]{idResId, idResId2, idResId3, idResId4, idResId5, idResId6, idResId7, idResId8}, "ppenbig.bin");
		
	    // R.raw.ai is referenced at build time, so unlike the optional parts it is always present
	    // and always copied.
	    errorCount += Utility.CopyTo(context, R.raw.ai, "ai.dat", true);
	    
	    // The Japanese parts follow the same rule as ppenbig: all three ids must be non-zero or
	    // ppenjis.bin is skipped.
	    if (Utility.isJapanEnv(context))
		{
			int check_res_id = context.getResources().getIdentifier("ppenjis0", "raw", context.getPackageName());
			int check_res_id2 = context.getResources().getIdentifier("ppenjis1", "raw", context.getPackageName());
			int check_res_id3 = context.getResources().getIdentifier("ppenjis2", "raw", context.getPackageName());
			if ((check_res_id != 0) && (check_res_id2 != 0) && (check_res_id3 != 0))
			    errorCount += Utility.CopyTo(context, new int[]{check_res_id, check_res_id2, check_res_id3}, "ppenjis.bin");			
			
			check_res_id = context.getResources().getIdentifier("ai_jis", "raw", context.getPackageName());
			if (check_res_id != 0) {
				errorCount += Utility.CopyTo(context, check_res_id, "ai_jis.dat", true);
			}
		}
	    return errorCount;
	}
	
	/**
	 * Same pattern as the other per-mode copies: the mode's table is copied only if its resource
	 * exists, then R.raw.ai is copied again under a mode-specific name.
	 */
	public static int copyCoreFileForCangjie(FreeWriterIme context)
	{
		int errorCount = 0;
		int check_res_id = context.getResources().getIdentifier("pphkcj", "raw", context.getPackageName());
		if (check_res_id != 0) {
			errorCount += Utility.CopyTo(context, check_res_id, "pphkcj.bin");
		}
		errorCount += Utility.CopyTo(context, R.raw.ai, "pphkcj_ai.bin", true);
		return errorCount;
	}
	
	public static int copyCoreFileForQKCangjie(FreeWriterIme context)
	{
		int errorCount = 0;
		int check_res_id = context.getResources().getIdentifier("pphkqk", "raw", context.getPackageName());
		if (check_res_id != 0) {
			errorCount += Utility.CopyTo(context, check_res_id, "pphkqk.bin");
		}
		errorCount += Utility.CopyTo(context, R.raw.ai, "pphkqk_ai.bin", true);
		return errorCount;
	}
	
	public static int copyCoreFileForPinyin(FreeWriterIme context)
	{
		int errorCount = 0;
		int check_res_id = context.getResources().getIdentifier("ppgbpy", "raw", context.getPackageName());
		if (check_res_id != 0) {
			errorCount += Utility.CopyTo(context, check_res_id, "ppgbpy.bin");
		}
		errorCount += Utility.CopyTo(context, R.raw.ai, "ppgbpy_ai.bin", true);		
		return errorCount;
	}
	
	public static int copyCoreFileForZhuyin(FreeWriterIme context)
	{
		int errorCount = 0;
		int check_res_id = context.getResources().getIdentifier("ppb5zy", "raw", context.getPackageName());
		if (check_res_id != 0) {
			errorCount += Utility.CopyTo(context, check_res_id, "ppb5zy.bin");
		}
		errorCount += Utility.CopyTo(context, R.raw.ai, "ppb5zy_ai.bin", true);	
		return errorCount;
	}
}
