/*
 * Applies a batch action to the selected company articles, then reloads the current page and
 * clears the selection and edited orders.
 */
package com.dorvaren.android

import com.dorvaren.android.data.CompanyArticlePage

/**
 * For "order", each selected id uses its edited text as an Int, failing if it is not numeric, or
 * else its row's order; single throws unless exactly one row matches.
 */
internal suspend fun ManagementModel.batch(action:String,old:ManageState,app:AppModel,page:CompanyArticlePage,r:ManageRoute,seq:Int,key:String,w:Int){val orders=if(action=="order") old.selected.associateWith{if(old.orders.containsKey(it)) requireNotNull(old.orders[it]?.toIntOrNull()) else page.rows.single{row->row.id==it}.order}else emptyMap();app.companyArticleBatch(page,r.kind,old.query,old.status,action,old.selected,orders,w);update(seq,key){it.copy(notice=if(app.language=="zh")"操作回执已收到，正在重新读取列表" else "Receipt received; refreshing list",busy=true)};val result=app.companyArticles(r.kind,old.page,old.query,old.status,w);update(seq,key){it.copy(articles=result,selected=emptySet(),orders=emptyMap(),page=result.page,busy=false)}}
