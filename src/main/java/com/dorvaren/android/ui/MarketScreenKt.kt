package com.dorvaren.android.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dorvaren.android.data.PriceRecord

// This file shows part of the top-level declarations of MarketScreenKt: the PriceRow composable,
// which draws one market price row with a title, value, change figures and a divider.
// Members it uses that are declared in other parts of the file:
//   private fun changeColor(row: PriceRecord): Color
//   private fun change(value: Double?, percent: Boolean): String
//   fun price(value: Double): String
//   fun unitKey(currency: String, unit: String, commodity: String): String
@Composable
internal fun PriceRow(row:PriceRecord,text:MarketText,pig:Boolean,onClick:()->Unit){
    // The test tag includes the row key, so each row can be found on its own in UI tests.
    BoxWithConstraints(Modifier.fillMaxWidth().clickable(onClick=onClick).testTag("price_${row.key}").padding(horizontal=12.dp,vertical=8.dp)){
        // Pig rows show region and breed. Other rows drop blank names and collapse duplicates, so
        // commodity "corn" with variety "corn" shows once.
        val left=if(pig)"${text.region(row.region)} · ${text.breed(row.variety)}"
        else listOf(text.text(row.commodity),text.text(row.variety)).filter{it.isNotBlank()}.distinct().joinToString(" · ")
        val unit=text.text(unitKey(row.currency,row.unit,row.commodity))
        // A conflicting record shows a dash instead of a number.
        val price=if(row.conflict)"—" else price(row.value)
        // Pig rows put the date under the title. Other rows put location there, and the date gets
        // its own line below.
        val dateContext=if(pig) text.date(row.point(),row.cadence)
        else listOf(text.country(row.country),text.text(row.region),row.meta().optString("city").takeIf{it!="null"}.orEmpty()).filter { it.isNotBlank() }.joinToString(" · ")
        // The three-column layout is used only below 1.3× font scale and at 330dp width or more.
        // Otherwise the row stacks vertically so text is not squeezed.
        if(LocalDensity.current.fontScale<1.3f&&maxWidth>=330.dp)Column{
            Row(horizontalArrangement=Arrangement.spacedBy(6.dp),verticalAlignment=Alignment.CenterVertically){
                // Weights 1.5 : 1.1 : 1 give the title about 42% of the width.
                Column(Modifier.weight(1.5f)){Text(left,fontSize=14.sp);Text(dateContext,style=Tokens.metadata)}
                Column(Modifier.weight(1.1f),horizontalAlignment=Alignment.End){Text(price,color=changeColor(row),fontSize=18.sp,fontWeight=FontWeight.SemiBold);Text(unit,style=Tokens.metadata)}
                Column(Modifier.weight(1f),horizontalAlignment=Alignment.End){Text(change(row.percent,true),color=changeColor(row),fontSize=14.sp);Text(change(row.delta),color=changeColor(row),fontSize=14.sp)}
            }
            if(!pig)Text(text.date(row.point(),row.cadence),Modifier.padding(top=4.dp),style=Tokens.metadata)
        } else Column(verticalArrangement=Arrangement.spacedBy(4.dp)){
            Text(left,style=Tokens.body); Text(dateContext,style=Tokens.metadata)
            Text("$price $unit",color=changeColor(row),fontSize=18.sp,fontWeight=FontWeight.SemiBold)
            Text(text.date(row.point(),row.cadence),style=Tokens.metadata)
            Text(text.t("涨幅／涨跌：","Change: ")+"${change(row.percent,true)} / ${change(row.delta)}",color=changeColor(row),style=Tokens.body)
        }
    }
    // The divider sits outside the padded, clickable box, so it spans the full width and is not
    // part of the tap target.
    HorizontalDivider(thickness=.5.dp,color=Tokens.divider)
}
