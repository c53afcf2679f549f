/*
 * Adds the picked files to the management state after local checks; nothing is uploaded yet.
 */
package com.dorvaren.android

import android.content.Context
import android.net.Uri

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Held plus new files may not exceed three; checks run on IO, and the results are appended.
 */
internal suspend fun ManagementModel.choose(old:ManageState,uris:List<Uri>,app:AppModel,context:Context,seq:Int,key:String){require(old.files.size+uris.size<=3);val files=withContext(Dispatchers.IO){selectFiles(uris,context)};update(seq,key){it.copy(files=old.files+files,notice=if(app.language=="zh")"文件已初检，尚未上传" else "Files checked; not uploaded")}}
