package com.zendalor.outline

/** Куда вставить распознанный прокси-ключ. */
enum class ImportTarget { FREE, SUBSCRIPTION }
