/*
 * Turns picked URIs into checked article files, reading each through the app's content resolver.
 */
package com.dorvaren.android

import android.content.Context
import android.graphics.BitmapFactory
import android.net.Uri

import com.dorvaren.android.data.DiscussionSource
import com.dorvaren.android.data.ManagedArticleFile

/**
 * Any failing URI throws and discards the whole list.
 */
internal suspend fun selectFiles(uris:List<Uri>,context:Context):List<ManagedArticleFile> =uris.map{uri->
    val source=DiscussionSource{context.applicationContext.contentResolver.openInputStream(uri)?:error("Source unavailable")};val file=ManagedArticleFile.select(source)
    // Images are decoded for bounds only; a zero width or height fails the require.
    if(file.mime.startsWith("image/"))file.file.source.open().use{stream->val options=BitmapFactory.Options().apply{inJustDecodeBounds=true};BitmapFactory.decodeStream(stream,null,options);require(options.outWidth>0&&options.outHeight>0)}
    file
}
