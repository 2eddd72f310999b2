package com.telrilio.parent.event

// Laya加载完成
class LayaLoadedEvent(val isSuccess:Boolean)
