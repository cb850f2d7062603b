/*
 * Holds today's prayer data as strings ready to display, with times keyed by TimeMarker; optional
 * fields default to null, empty text or true.
 */
package com.lorsaro.tazaprayer.core.designsystem

import com.lorsaro.tazaprayer.core.model.TimeMarker

data class TodayPresentation(val zone:String,val civilDate:String,val nextPrayer:String,val countdown:String,val times:Map<TimeMarker,String>,val sourceStatus:String,val activeMarker:TimeMarker?=null,val hijriDate:String="",val currentDate:Boolean=true,val nextTime:String="")
