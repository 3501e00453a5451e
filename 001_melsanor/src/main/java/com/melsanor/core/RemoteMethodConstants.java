/*
 * Collects the string names of remote methods as constants, grouped by prefix into server and
 * session calls, per-file calls, calls prefixed Clb, and a single channel call. As interface
 * fields they are implicitly public, static and final. Each is set from a string literal, so it is
 * a compile-time constant that javac copies into every class that uses it, and changing a value
 * means recompiling those classes. A class can implement the interface to use the names without
 * qualification.
 */
package com.melsanor.core;

public interface
RemoteMethodConstants
{
	// Server Methods
	public String RM_Init							= "init";
	/**
	 * Each value is the constant's name without the RM_ prefix and with its first letter in lower
	 * case, so RM_Finalize is "finalize" and RM_FileGet3DTree is "fileGet3DTree". This holds for
	 * every constant in the interface, so a new one can follow the same rule.
	 */
	public String RM_Finalize						= "finalize";

	public String RM_BatchExec						= "batchExec";

	public String RM_SessionOpen					= "sessionOpen";
	public String RM_SessionRevise					= "sessionRevise";
	public String RM_SessionClose					= "sessionClose";
	public String RM_SessionGetUI					= "sessionGetUI";
	public String RM_SessionWriteProfile			= "sessionWriteProfile";
	public String RM_SessionReadProfile				= "sessionReadProfile";
	public String RM_SessionGetServerOutputStream	= "sessionGetServerOutputStream";
	public String RM_SessionGetFileCacheInfo		= "sessionGetFileCacheInfo";
	public String RM_SessionGetState				= "sessionGetState";
	public String RM_SessionGetLastError			= "sessionGetLastError";
	/**
	 * This value differs from RM_SessionFileDownload, "sessionFileDownload", only in word order,
	 * so the two are easy to confuse.
	 */
	public String RM_SessionDownloadServerFile		= "sessionDownloadServerFile";
	public String RM_SetAuthorization				= "setAuthorization";
	public String RM_GetAuthorization				= "getAuthorization";
	/**
	 * This constant sits among the session constants, although its value starts with "file" like
	 * the per-file group.
	 */
	public String RM_FileGetOpenGLLibrary			= "fileGetOpenGLLibrary";

	public String RM_GetHost						= "getHost";
	public String RM_ServerGetState					= "serverGetState";
	public String RM_SessionFileDownload			= "sessionFileDownload";

	// Document Methods
	public String RM_DocumentInfo					= "documentInfo";

	/**
	 * Unlike most values in this group, those of RM_DocumentInfo and RM_PageInfo do not start with
	 * "file".
	 */
	public String RM_FileGetGlobalAttributeInfo		= "fileGetGlobalAttributeInfo";
	public String RM_PageInfo						= "pageInfo";
	public String RM_FileOpen						= "fileOpen";
	public String RM_FileGetState					= "fileGetState";
	public String RM_FileClose						= "fileClose";
	public String RM_FilePrint						= "filePrint";
	public String RM_FileInfo						= "fileInfo";
	public String RM_FileRender						= "fileRender";
	public String RM_FileClone						= "fileClone";
	public String RM_FileSetBaseFont				= "fileSetBaseFont";

	/**
	 * Viewports, layers and XRefs each have a get/set pair whose values differ only in "Get"
	 * versus "Set".
	 */
	public String RM_FileGetViewportsState			= "fileGetViewportsState";
	public String RM_FileSetViewportsState			= "fileSetViewportsState";
	public String RM_FileGetLayersState				= "fileGetLayersState";
	public String RM_FileSetLayersState				= "fileSetLayersState";
	public String RM_FileGetXRefsState				= "fileGetXRefsState";
	public String RM_FileSetXRefsState				= "fileSetXRefsState";
	public String RM_FileGetBlocksNames				= "fileGetBlocksNames";
	public String RM_FileGetBlock					= "fileGetBlock";
	public String RM_FileSetBlock					= "fileSetBlock";

	/**
	 * These three values cover adding, removing and clearing. RM_FileSetHighlight further down has
	 * the separate value "fileSetHighlight".
	 */
	public String RM_FileAddEntityHighlight			= "fileAddEntityHighlight";
	public String RM_FileRemoveEntityHighlight		= "fileRemoveEntityHighlight";
	public String RM_FileClearEntityHighlight		= "fileClearEntityHighlight";

	public String RM_FileGetViewsNames				= "fileGetViewsNames";
	public String RM_FileGetView					= "fileGetView";
	public String RM_FileSetView					= "fileSetView";

	public String RM_FileSetPage					= "fileSetPage";
	public String RM_FileSetRotate					= "fileSetRotate";
	public String RM_FileSetFlip					= "fileSetFlip";
	public String RM_FileGetImageEx					= "fileGetImageEx";
	public String RM_FileSetImageEx					= "fileSetImageEx";

	public String RM_FileSetTileMode				= "fileSetTileMode";
	public String RM_FileEnableModes				= "fileEnableModes";
	public String RM_FileEnableOptions				= "fileEnableOptions";
	public String RM_FileGetResourceInfoState		= "fileGetResourceInfoState";

	public String RM_FileGetBookmarks				= "fileGetBookmarks";
	public String RM_FileGetLinks					= "fileGetLinks";
	public String RM_FileGetSpreadSheetDimensions	= "fileGetSpreadSheetDimensions";
	public String RM_FileSearch						= "fileSearch";
	public String RM_FileGetStrings					= "fileGetStrings";

	public String RM_FileGetDrawingInfo				= "fileGetDrawingInfo";

	public String RM_FileGetConvertFormats			= "fileGetConvertFormats";
	public String RM_FileConvert					= "fileConvert";
	/**
	 * "fileGetMetafile" is a prefix of "fileGetMetafileBand" and its two siblings below, so only
	 * an exact string comparison tells them apart.
	 */
	public String RM_FileGetMetafile				= "fileGetMetafile";
	public String RM_FileGetNumDisplayLists			= "fileGetNumDisplayLists";
	public String RM_FileGetLineStyleTable			= "fileGetLineStyleTable";
	public String RM_FileCreatePackageFile			= "fileCreatePackageFile";
	public String RM_FileGetPackageFile				= "fileGetPackageFile";
	public String RM_FileSyncPackageFile			= "fileSyncPackageFile";
	public String RM_FileCanCreateMetafile			= "fileCanCreateMetafile";

	/**
	 * Every markup value here starts with "fileMarkup" except RM_FileConvertMarkup and
	 * RM_FileGetMarkupPolicy, which put "Markup" later in the name.
	 */
	public String RM_FileMarkupGetList				= "fileMarkupGetList";
	public String RM_FileMarkupExists				= "fileMarkupExists";
	public String RM_FileMarkupOpen					= "fileMarkupOpen";
	public String RM_FileMarkupSave					= "fileMarkupSave";
	public String RM_FileConvertMarkup				= "fileConvertMarkup";
	public String RM_FileGetMarkupPolicy			= "fileGetMarkupPolicy";

	public String RM_FileGetProperties				= "fileGetProperties";
	public String RM_FileGetPropertiesFromDMS		= "fileGetPropertiesFromDMS";
	/**
	 * "fileGetProperty" is a prefix of "fileGetPropertyObject", and "fileGetProperties" a prefix
	 * of "fileGetPropertiesFromDMS", so each pair needs exact comparison rather than startsWith.
	 */
	public String RM_FileGetProperty				= "fileGetProperty";
	public String RM_FileGetPropertyObject			= "fileGetPropertyObject";
	public String RM_FileDeletePropertyObject		= "fileDeletePropertyObject";
	public String RM_FileSetProperties				= "fileSetProperties";
	public String RM_FileSetProperty				= "fileSetProperty";

	public String RM_FileProcessSymbolLibrary		= "fileProcessSymbolLibrary";

	/**
	 * The 3D group puts "3D" at different points in the name. RM_FileGet3DMinimumDistance,
	 * "fileGet3DMinimumDistance", is distinct from RM_FileGetMinimumDistance further down.
	 */
	public String RM_FileGet3DTree					= "fileGet3DTree";
	public String RM_FileGet3DModelData				= "fileGet3DModelData";
	public String RM_FileCompare3DModel				= "fileCompare3DModel";
	public String RM_FileEndCompare					= "fileEndCompare";
	public String RM_FileImport3DModel				= "fileImport3DModel";
	public String RM_FileShow3DEntity				= "fileShow3DEntity";
	public String RM_FileRestore3DState				= "fileRestore3DState";
	public String RM_FileSet3DState					= "fileSet3DState";
	public String RM_FileGet3DModelViewTransform	= "fileGet3DModelViewTransform";
	public String RM_FileGet3DMinimumDistance		= "fileGet3DMinimumDistance";
	public String RM_FileGet3DCollisions			= "fileGet3DCollisions";
	public String RM_FileGet3DEntityAttributes		= "fileGet3DEntityAttributes";
	public String RM_FileSimplifyModel				= "fileSimplifyModel";
	public String RM_FileGet3DConfiguration			= "fileGet3DConfiguration";

	public String RM_FileGetEntityDefinitions		= "fileGetEntityDefinitions";
	public String RM_FileGetEntityLists				= "fileGetEntityLists";
	/**
	 * "fileSetHighlight" is distinct from the entity highlight values above, which use the verbs
	 * Add, Remove and Clear.
	 */
	public String RM_FileSetHighlight				= "fileSetHighlight";
	public String RM_FileGetHits					= "fileGetHits";
	public String RM_FileGetDRCViolationDetails		= "fileGetDRCViolationDetails";
	public String RM_FileReleaseCachedData			= "fileReleaseCachedData";
	public String RM_FileGetDesignRuleViolations	= "fileGetDesignRuleViolations";
	public String RM_FileGetExtentsForEntityRange	= "fileGetExtentsForEntityRange";
	public String RM_FileGetPageForEntity			= "fileGetPageForEntity";

	/**
	 * "fileGetMetafileBand" is itself a prefix of both the Count and ListData values that follow.
	 */
	public String RM_FileGetMetafileBand			= "fileGetMetafileBand";
	public String RM_FileGetMetafileBandCount 		= "fileGetMetafileBandCount";
	public String RM_FileGetMetafileBandListData	= "fileGetMetafileBandListData";

	public String RM_FileGetMinAcuteAngle			= "fileGetMinAcuteAngle";
	/**
	 * This value differs from the 3D variant above only by the missing "3D".
	 */
	public String RM_FileGetMinimumDistance			= "fileGetMinimumDistance";
	public String RM_FileSetEntityAttributes		= "fileSetEntityAttributes";

	public String RM_FileGetBomAttributes			= "fileGetBomAttributes";
	/**
	 * "fileGetBom" is a prefix of "fileGetBomAttributes" just above.
	 */
	public String RM_FileGetBom						= "fileGetBom";

	// Clb methods
	public String RM_ClbRegisterUser							= "clbRegisterUser";
	/**
	 * Every value in this group starts with "clb", which separates it from the values starting
	 * with "session" and "file".
	 */
	public String RM_ClbUnregisterUser							= "clbUnregisterUser";
	public String RM_ClbGetActiveUsers							= "clbGetActiveUsers";
	public String RM_ClbInitSession								= "clbInitSession";
	public String RM_ClbCloseSession							= "clbCloseSession";
	public String RM_ClbGetSessions								= "clbGetSessions";
	public String RM_ClbJoinSession								= "clbJoinSession";
	public String RM_ClbLeaveSession							= "clbLeaveSession";
	public String RM_ClbInviteUsers								= "clbInviteUsers";
	/**
	 * Control uses the verbs request, grant and deny. File permission below uses the same three
	 * verbs, with "SetFilePermission" in place of "Control".
	 */
	public String RM_ClbRequestControl							= "clbRequestControl";
	public String RM_ClbRecoverSessionFromCheckPoint			= "clbRecoverSessionFromCheckPoint";
	public String RM_ClbGrantControl							= "clbGrantControl";
	public String RM_ClbDenyControl								= "clbDenyControl";
	public String RM_ClbAssignHost								= "clbAssignHost";
	public String RM_ClbNotifyRemoteListeners					= "clbNotifyRemoteListeners";
	public String RM_ClbGetRemoteEvents							= "clbGetRemoteEvents";
	public String RM_ClbRequestSetFilePermission				= "clbRequestSetFilePermission";
	public String RM_ClbDenySetFilePermission					= "clbDenySetFilePermission";
	public String RM_ClbGrantSetFilePermission					= "clbGrantSetFilePermission";
	public String RM_ClbSetFile									= "clbSetFile";
	public String RM_ClbMarkupSaved								= "clbMarkupSaved";

	// Channel methods
	public String RM_ChannelGetResponse						= "channelGetResponse";

}//end interface RemoteMethodConstants
