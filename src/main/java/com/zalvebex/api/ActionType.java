/*
 * Maps each server action to the int that RequestBuilder.buildBody writes as an action's "type"
 * field, and maps it back again through fromValue. The constants carry consecutive numbers from 1
 * to 58 in declaration order, so no two share one.
 */
package com.zalvebex.api;

import android.support.annotation.Nullable;

/**
 * The actions the server knows, each with the number it is sent under.
 */
public enum ActionType {
    SESSION_START(1),
    SESSION_END(2),
    SUSPEND_SESSION(3),
    RESUME_SESSION(4),
    GET_AD(5),
    REQUEST_AD_BODY(6),
    NETWORK_AD_REQUEST(7),
    NETWORK_PROVIDER_LOADED(8),
    NETWORK_PROVIDER_FAILED(9),
    NETWORK_NOT_READY(10),
    NETWORK_CHECKAD_SUCCESS(11),
    NETWORK_CHECKAD_FAIL(12),
    NETWORK_AD_VIEW(13),
    NETWORK_AD_VIEW_FAILED(14),
    NETWORK_AD_CLICK(15),
    NETWORK_AD_COMPLETE(16),
    NETWORK_VIDEO_SKIP(17),
    NETWORK_AD_CLOSE(18),
    CONTENT_EXPIRED(19),
    OFFER_VIEW(20),
    OFFER_CLICK(21),
    OFFER_CANCEL(22),
    REWARDED_OFFER_ACCEPTED(23),
    REWARDED_OFFER_DECLINED(24),
    REWARDED_VIDEO_COMPLETED(25),
    REGISTER_VAST_PROGRESS(26),
    REGISTER_VAST_ERROR(27),
    REGISTER_VAST_SKIP(28),
    REGISTER_VAST_REPLAY(29),
    VAST_STATUS(30),
    VAST_DELETE(31),
    REGISTER_ID(32),
    ADD_FRIEND(33),
    ACCEPT_FRIEND(34),
    REJECT_FRIEND(35),
    REMOVE_FRIEND(36),
    MIGRATE_FRIENDS(37),
    GET_FRIENDS_LIST(38),
    SEND_PUSH_USER(39),
    SEND_PUSH_LIST(40),
    TOKEN_RECEIVED(41),
    PUSH_NOTIFICATION_VIEW(42),
    NOTIFICATION_CLICK(43),
    NOTIFICATION_VIEW(44),
    SET_GAME_DATA(45),
    GET_GAME_DATA(46),
    AGE_UPDATE(47),
    GENDER_UPDATE(48),
    USER_OPT_OUT(49),
    REGISTER_PARENTAL_CONSENT(50),
    REGISTER_RESOURCE(51),
    REGISTER_VIRTUAL_GOODS_PURCHASE(52),
    INAPP_PURCHASE(53),
    REGISTER_CUSTOM_EVENT(54),
    ANALYTICS(55),
    GAME_CRASH(56),
    REGISTER_RESPONSE_TIME(57),
    FETCH_SERVER_UTC_TIME(58);

    /**
     * Fixed per constant: unlike ordinal(), it does not shift when constants are reordered or
     * inserted, as long as each keeps its number.
     */
    public final int value;

    ActionType(int value) {
        this.value = value;
    }

    /**
     * Null for a number no action has.
     */
    @Nullable
    public static ActionType fromValue(int value) {
        // A linear scan over a fresh values() array in which the first match wins, and it is the
        // only match while the numbers stay unique. For example, 5 gives GET_AD, while 0 or 59
        // falls through to null.
        for (ActionType type : values()) {
            if (type.value == value) {
                return type;
            }
        }
        return null;
    }
}
