/*
 * Looks up a tracking event token for an event name, picking the token by how the app was built.
 * Five tables, one per AppType, hold a TokenStore for each AdjustEventType. resolve parses the
 * name, reads the app type and token type from the build configuration, takes the matching table
 * and asks its TokenStore for the token of that token type. The tables are built once, when the
 * object is first used, and four of them copy their rate-app entries out of gplay, so gplay has to
 * exist before they are built.
 */
package com.norvavex.bronline.analytics

/**
 * As a Kotlin object, all five tables are built together on first access and are only read after
 * that.
 */
object AdjustEventTokenResolver {
    /**
     * Each entry here holds two token strings, and resolve later picks one by TokenType. This
     * table must stay declared above the others. Kotlin initializes object properties in textual
     * order, and site, rustore, cbt and cbt2 read gplay while they are being built. If gplay were
     * moved lower, those reads would hit a null field and fail with a NullPointerException on the
     * first use of the object.
     */
    private val gplay: Map<AdjustEventType, TokenStore> = TokenStore.zip { event ->
        when (event) {
            // The when lists every AdjustEventType and has no else branch. A new event type
            // therefore has to be given a token in each of the five tables before the code
            // compiles.
            AdjustEventType.BR_INSTALL -> TokenStore("zex1mr", "49zxv5")
            AdjustEventType.DONATE_STORE -> TokenStore("zh0oqb", "kcitnt")
            AdjustEventType.CUS_DOWNLOAD_TIME -> TokenStore("6ue8k6", "qcr8n8")
            AdjustEventType.CLIENT_LAUNCH -> TokenStore("oyffcq", "xoqvas")
            AdjustEventType.EULA_AGREEMENT -> TokenStore("sflzr9", "oi22su")
            AdjustEventType.CLIENT_DOWNLOAD_START -> TokenStore("4gs2bw", "4cldby")
            AdjustEventType.CLIENT_DOWNLOAD_END -> TokenStore("flcwp2", "nz815m")
            AdjustEventType.CLIENT_OPEN_LOGIN -> TokenStore("1pllqt", "fv9a8x")
            AdjustEventType.CLIENT_OPEN_REGISTRATION -> TokenStore("frf7jl", "867ho9")
            AdjustEventType.CLIENT_REGISTRATION_REQUESTED -> TokenStore("9rjrhm", "ds8l1x")
            AdjustEventType.CLIENT_OPEN_SERVER_SELECT -> TokenStore("e9p8wr", "acupa0")
            AdjustEventType.CLIENT_AUTH_FLOW_CHANGED -> TokenStore("1w4zwu", "i6bs7y")
            AdjustEventType.CLIENT_RATE_APP_LIKE -> TokenStore("p64171", "2oe8so")
            AdjustEventType.CLIENT_RATE_APP_STARS -> TokenStore("shuept", "erip17")
            AdjustEventType.CLIENT_RATE_APP_GP_WINDOW_SHOW -> TokenStore("rgv553", "eba28n")
            AdjustEventType.CLIENT_INIT -> TokenStore("u0z742", "hjwdds")
        }
    }

    // Rate-app events reuse the Google Play tokens in every other build
    private val site: Map<AdjustEventType, TokenStore> = TokenStore.zip { event ->
        when (event) {
            AdjustEventType.BR_INSTALL -> TokenStore("tvnljw", "izob6n")
            AdjustEventType.DONATE_STORE -> TokenStore("zebt7q", "pc2nmm")
            AdjustEventType.CUS_DOWNLOAD_TIME -> TokenStore("h7xp69", "edv39q")
            AdjustEventType.CLIENT_LAUNCH -> TokenStore("xjenbb", "72t5fa")
            AdjustEventType.EULA_AGREEMENT -> TokenStore("r9l2ij", "9wogaw")
            AdjustEventType.CLIENT_DOWNLOAD_START -> TokenStore("f3zz0s", "bdhrpe")
            AdjustEventType.CLIENT_DOWNLOAD_END -> TokenStore("d30csk", "qgpegv")
            AdjustEventType.CLIENT_OPEN_LOGIN -> TokenStore("acrh56", "hlh3r7")
            AdjustEventType.CLIENT_OPEN_REGISTRATION -> TokenStore("i2mnfh", "tfccaq")
            AdjustEventType.CLIENT_REGISTRATION_REQUESTED -> TokenStore("xo65oz", "dx71i5")
            AdjustEventType.CLIENT_OPEN_SERVER_SELECT -> TokenStore("8ohcz6", "kerzb3")
            AdjustEventType.CLIENT_AUTH_FLOW_CHANGED -> TokenStore("8xy56u", "15i4vs")
            // The !! assumes gplay already holds this key. It throws if gplay has not been built
            // yet or lacks the entry, so the rate-app branches in every later table depend on
            // gplay's contents.
            AdjustEventType.CLIENT_RATE_APP_LIKE ->
                gplay[AdjustEventType.CLIENT_RATE_APP_LIKE]!!
            AdjustEventType.CLIENT_RATE_APP_STARS ->
                gplay[AdjustEventType.CLIENT_RATE_APP_STARS]!!
            AdjustEventType.CLIENT_RATE_APP_GP_WINDOW_SHOW ->
                gplay[AdjustEventType.CLIENT_RATE_APP_GP_WINDOW_SHOW]!!
            AdjustEventType.CLIENT_INIT -> TokenStore("fwgqt6", "1yiin0")
        }
    }

    /**
     * This table has the same two-token layout as site. Every entry has its own strings except the
     * three rate-app events.
     */
    private val rustore: Map<AdjustEventType, TokenStore> = TokenStore.zip { event ->
        when (event) {
            AdjustEventType.BR_INSTALL -> TokenStore("c1n4pb", "mhb0zu")
            AdjustEventType.DONATE_STORE -> TokenStore("3d02my", "gv7zvq")
            AdjustEventType.CUS_DOWNLOAD_TIME -> TokenStore("n89509", "qb7er1")
            AdjustEventType.CLIENT_LAUNCH -> TokenStore("fi5fo3", "cv26b6")
            AdjustEventType.EULA_AGREEMENT -> TokenStore("hiihbg", "fuiisb")
            AdjustEventType.CLIENT_DOWNLOAD_START -> TokenStore("3u35n5", "9c8t71")
            AdjustEventType.CLIENT_DOWNLOAD_END -> TokenStore("qauumq", "if9yxq")
            AdjustEventType.CLIENT_OPEN_LOGIN -> TokenStore("rjehmi", "f9hsxx")
            AdjustEventType.CLIENT_OPEN_REGISTRATION -> TokenStore("fxw88a", "cyp7sl")
            AdjustEventType.CLIENT_REGISTRATION_REQUESTED -> TokenStore("x9ivud", "e1310h")
            AdjustEventType.CLIENT_OPEN_SERVER_SELECT -> TokenStore("9xrpwc", "t88n5d")
            AdjustEventType.CLIENT_AUTH_FLOW_CHANGED -> TokenStore("c5yxlf", "jxd11l")
            AdjustEventType.CLIENT_RATE_APP_LIKE ->
                gplay[AdjustEventType.CLIENT_RATE_APP_LIKE]!!
            AdjustEventType.CLIENT_RATE_APP_STARS ->
                gplay[AdjustEventType.CLIENT_RATE_APP_STARS]!!
            AdjustEventType.CLIENT_RATE_APP_GP_WINDOW_SHOW ->
                gplay[AdjustEventType.CLIENT_RATE_APP_GP_WINDOW_SHOW]!!
            AdjustEventType.CLIENT_INIT -> TokenStore("i4mxpp", "nntcew")
        }
    }

    /**
     * Unlike the tables above, cbt and cbt2 build most entries from a single string through
     * TokenStore.universal rather than from a pair. Their rate-app entries are still the two-token
     * gplay ones.
     */
    private val cbt: Map<AdjustEventType, TokenStore> = TokenStore.zip { event ->
        when (event) {
            AdjustEventType.BR_INSTALL -> TokenStore.universal("t02glt")
            AdjustEventType.DONATE_STORE -> TokenStore.universal("h505g9")
            AdjustEventType.CUS_DOWNLOAD_TIME -> TokenStore.universal("hcmb8z")
            AdjustEventType.CLIENT_LAUNCH -> TokenStore.universal("zig4wc")
            AdjustEventType.EULA_AGREEMENT -> TokenStore.universal("fdwokj")
            AdjustEventType.CLIENT_DOWNLOAD_START -> TokenStore.universal("h3kq2d")
            AdjustEventType.CLIENT_DOWNLOAD_END -> TokenStore.universal("saso0d")
            AdjustEventType.CLIENT_OPEN_LOGIN -> TokenStore.universal("ehtj74")
            AdjustEventType.CLIENT_OPEN_REGISTRATION -> TokenStore.universal("u5lvid")
            AdjustEventType.CLIENT_REGISTRATION_REQUESTED -> TokenStore.universal("tfj20x")
            AdjustEventType.CLIENT_OPEN_SERVER_SELECT -> TokenStore.universal("k55n3e")
            AdjustEventType.CLIENT_AUTH_FLOW_CHANGED -> TokenStore.universal("994p2c")
            AdjustEventType.CLIENT_RATE_APP_LIKE ->
                gplay[AdjustEventType.CLIENT_RATE_APP_LIKE]!!
            AdjustEventType.CLIENT_RATE_APP_STARS ->
                gplay[AdjustEventType.CLIENT_RATE_APP_STARS]!!
            AdjustEventType.CLIENT_RATE_APP_GP_WINDOW_SHOW ->
                gplay[AdjustEventType.CLIENT_RATE_APP_GP_WINDOW_SHOW]!!
            AdjustEventType.CLIENT_INIT -> TokenStore.universal("82j690")
        }
    }

    /**
     * resolve selects this table for AppType.CB2. It has the same shape as cbt, with different
     * single tokens.
     */
    private val cbt2: Map<AdjustEventType, TokenStore> = TokenStore.zip { event ->
        when (event) {
            AdjustEventType.BR_INSTALL -> TokenStore.universal("w6lcwa")
            AdjustEventType.DONATE_STORE -> TokenStore.universal("2l8axj")
            AdjustEventType.CUS_DOWNLOAD_TIME -> TokenStore.universal("sy7l12")
            AdjustEventType.CLIENT_LAUNCH -> TokenStore.universal("vhgwx6")
            AdjustEventType.EULA_AGREEMENT -> TokenStore.universal("k9u3lv")
            AdjustEventType.CLIENT_DOWNLOAD_START -> TokenStore.universal("8u20t6")
            AdjustEventType.CLIENT_DOWNLOAD_END -> TokenStore.universal("hjr2af")
            AdjustEventType.CLIENT_OPEN_LOGIN -> TokenStore.universal("263q78")
            AdjustEventType.CLIENT_OPEN_REGISTRATION -> TokenStore.universal("8wermh")
            AdjustEventType.CLIENT_REGISTRATION_REQUESTED -> TokenStore.universal("dv2ifk")
            AdjustEventType.CLIENT_OPEN_SERVER_SELECT -> TokenStore.universal("7nk5uc")
            AdjustEventType.CLIENT_AUTH_FLOW_CHANGED -> TokenStore.universal("duvj45")
            AdjustEventType.CLIENT_RATE_APP_LIKE ->
                gplay[AdjustEventType.CLIENT_RATE_APP_LIKE]!!
            AdjustEventType.CLIENT_RATE_APP_STARS ->
                gplay[AdjustEventType.CLIENT_RATE_APP_STARS]!!
            AdjustEventType.CLIENT_RATE_APP_GP_WINDOW_SHOW ->
                gplay[AdjustEventType.CLIENT_RATE_APP_GP_WINDOW_SHOW]!!
            AdjustEventType.CLIENT_INIT -> TokenStore.universal("zbpzrq")
        }
    }

    /**
     * Returns null when the name matches no AdjustEventType or when the build configuration yields
     * no AppType. The TokenType lookup has no null fallback. For example, on a GOOGLE_PLAY build
     * the name of CLIENT_INIT leads to gplay's TokenStore("u0z742", "hjwdds"), and the build's
     * token type then decides which of the two strings comes back.
     */
    fun resolve(eventName: String): String? {
        val event = AdjustEventType.fromValue(eventName) ?: return null
        val app = AppType.fromBuildConfig() ?: return null
        val tokenType = TokenType.fromBuildConfig()

        // There is no else branch, so a new AppType must get its own table and a line here.
        val source = when (app) {
            AppType.SITE -> site
            AppType.GOOGLE_PLAY -> gplay
            AppType.RUSTORE -> rustore
            AppType.CB1 -> cbt
            AppType.CB2 -> cbt2
        }

        // getValue throws NoSuchElementException rather than returning null when the event is
        // missing from the table. A gap in a table therefore shows up here as an exception, not as
        // a null result from resolve.
        val pair = source.getValue(event)
        // The build's TokenType chooses between the strings stored for this event.
        return pair.get(tokenType)
    }
}
