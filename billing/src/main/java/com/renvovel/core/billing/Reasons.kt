package com.renvovel.core.billing

/** Russian text for a reason code the API gives when it refuses a connection. */
fun connectReasonRu(reason: String): String = when (reason) {
    "subscription_inactive" -> "подписка неактивна"
    "country_unavailable" -> "страна сейчас недоступна"
    "device_revoked" -> "устройство отвязано от аккаунта"
    "server_full" -> "сервер переполнен — выберите другую страну"
    "network" -> "нет связи с сервером"
    else -> "сервер отказал ($reason)"
}

/** Russian text for a reason code of a failed device link. */
fun linkFailureRu(reason: String): String = when (reason) {
    "device_limit" -> "На аккаунте уже максимум устройств — отвяжите одно из них в кабинете"
    "declined" -> "Привязка отклонена в кабинете"
    "blocked" -> "Доступ к аккаунту приостановлен — напишите в поддержку"
    else -> "Не удалось привязать устройство. Нажмите «Добавить устройство» ещё раз."
}
