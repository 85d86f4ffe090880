package com.dalrenia.forum

/** 订单后台的高级配置：服务端的键值原样保存，界面以格式化的 JSON 显示。 */
class AdminAdvancedConfig : LinkedHashMap<String, Any?>()
