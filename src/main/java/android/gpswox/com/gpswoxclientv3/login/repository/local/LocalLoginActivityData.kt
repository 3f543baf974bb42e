/*
 * Builds the language choices for the login screen's picker and the server choices for its server
 * selector, all from values fixed in code and resources. getLanguagesList reads the saved language
 * display name through getSelectedLanguage and marks each entry whose localized name equals it as
 * selected. The entries go into one companion-level list that every instance shares; each call
 * clears and refills it. getShowingServerList and getActualServerList both branch on getAppFlavor
 * and return lists of equal length, so the label at index i in the first pairs with the value at
 * index i in the second.
 */
package android.gpswox.com.gpswoxclientv3.login.repository.local

import android.content.Context
import android.gpswox.com.gpswoxclientv3.R
import android.gpswox.com.gpswoxclientv3.models.AppLanguage
import net.alexandroid.shpref.ShPref

/**
 * The context is used only to resolve string resources for display names and the fallback language
 * name.
 */
class LocalLoginActivityData(val context: Context) {

    companion object {
        /**
         * Shared by every instance of the class. getLanguagesList returns this same object, so a
         * list a caller got earlier is emptied and rebuilt in place whenever any instance calls
         * getLanguagesList again.
         */
        val listOfLanguages = ArrayList<AppLanguage>()
    }

    /**
     * Get Languages List
     */
    fun getLanguagesList(): List<AppLanguage> {
        // Without this clear, each call would append all entries again. For example, a second call
        // would return every language twice.
        listOfLanguages.clear()
        // The saved value is a localized display name, not a code. Each entry below compares it
        // with its own localized name, so an entry is marked only on an exact string match. A
        // value matching no name marks nothing, and any entries with equal names would all be
        // marked.
        val selectedLanguage = getSelectedLanguage()
        // Entries are added one at a time, and the returned list keeps this order, which is the
        // order the picker receives.
        listOfLanguages.add(
            AppLanguage(
                "ar", "AR", context.getString(R.string.arabic),
                R.drawable.ic_flag_nations_arabic,
                (selectedLanguage == context.getString(R.string.arabic))
            )
        )
        listOfLanguages.add(
            AppLanguage(
                "am", "AM", context.getString(R.string.amharic),
                R.drawable.ic_flag_nation_ethiopian,
                (selectedLanguage == context.getString(R.string.amharic))
            )
        )
        listOfLanguages.add(
            AppLanguage(
                "om", "OM", context.getString(R.string.afaan_oromo),
                R.drawable.ic_flag_nation_ethiopian,
                (selectedLanguage == context.getString(R.string.afaan_oromo))
            )
        )
        listOfLanguages.add(
            AppLanguage(
                "az",
                "AZ",
                context.getString(R.string.azerbaijani),
                R.drawable.ic_flag_nation_azerbaijan,
                (selectedLanguage == context.getString(R.string.azerbaijani))
            )
        )
        listOfLanguages.add(
            AppLanguage(
                "hr",
                "AZ",
                context.getString(R.string.croatian),
                R.drawable.ic_flag_nation_croatian,
                (selectedLanguage == context.getString(R.string.croatian))
            )
        )
        listOfLanguages.add(
            AppLanguage(
                "zh",
                "ZH",
                context.getString(R.string.chinese),
                R.drawable.ic_flag_nation_chinese,
                (selectedLanguage == context.getString(R.string.chinese))
            )
        )
        listOfLanguages.add(
            AppLanguage(
                "my",
                "MY",
                context.getString(R.string.burmese),
                R.drawable.ic_flag_nation_burmese,
                (selectedLanguage == context.getString(R.string.burmese))
            )
        )
        // This entry and the next share the first code and differ only in the second. Selection
        // tells them apart only by their display names, english versus english_us.
        listOfLanguages.add(
            AppLanguage(
                "en", "GB", context.getString(R.string.english),
                R.drawable.ic_flag_nation_united_kingdom,
                (selectedLanguage == context.getString(R.string.english))
            )
        )
        listOfLanguages.add(
            AppLanguage(
                "en",
                "US",
                context.getString(R.string.english_us),
                R.drawable.ic_flag_nation_united_states,
                (selectedLanguage == context.getString(R.string.english_us))
            )
        )
        // This entry reuses the same flag drawable as the English (US) entry before it. Only the
        // display name distinguishes them for selection.
        listOfLanguages.add(
            AppLanguage(
                "es",
                "US",
                context.getString(R.string.spanish_united_states),
                R.drawable.ic_flag_nation_united_states,
                (selectedLanguage == context.getString(R.string.spanish_united_states))
            )
        )
        listOfLanguages.add(
            AppLanguage(
                "en",
                "NZ",
                context.getString(R.string.new_zealand),
                R.drawable.ic_flag_nation_new_zealand,
                (selectedLanguage == context.getString(R.string.new_zealand))
            )
        )
        listOfLanguages.add(
            AppLanguage(
                "se",
                "SE",
                context.getString(R.string.norwegian),
                R.drawable.ic_flag_nation_norwegian,
                (selectedLanguage == context.getString(R.string.norwegian))
            )
        )
        listOfLanguages.add(
            AppLanguage(
                "fr", "FR", context.getString(R.string.french),
                R.drawable.ic_flag_nation_france,
                (selectedLanguage == context.getString(R.string.french))
            )
        )
        listOfLanguages.add(
            AppLanguage(
                "de", "DE", context.getString(R.string.german),
                R.drawable.ic_flag_nation_germany,
                (selectedLanguage == context.getString(R.string.german))
            )
        )
        // This entry has the same first code as the German entry above. Its selected flag depends
        // only on whether the saved name equals german_austria.
        listOfLanguages.add(
            AppLanguage(
                "de", "AT", context.getString(R.string.german_austria),
                R.drawable.ic_flag_nation_austria,
                (selectedLanguage == context.getString(R.string.german_austria))
            )
        )
        listOfLanguages.add(
            AppLanguage(
                "he", "IL", context.getString(R.string.iw),
                R.drawable.ic_flag_nation_israel,
                (selectedLanguage == context.getString(R.string.iw))
            )
        )
        listOfLanguages.add(
            AppLanguage(
                "in",
                "In",
                context.getString(R.string.indonesian),
                R.drawable.ic_flag_nation_indonesian,
                (selectedLanguage == context.getString(R.string.indonesian))
            )
        )
        listOfLanguages.add(
            AppLanguage(
                "it", "IT", context.getString(R.string.italian),
                R.drawable.ic_flag_nation_italy,
                (selectedLanguage == context.getString(R.string.italian))
            )
        )

        listOfLanguages.add(
            AppLanguage(
                "ku",
                "KU",
                context.getString(R.string.kurdistan),
                R.drawable.ic_flag_nation_kurdish,
                (selectedLanguage == context.getString(R.string.kurdistan))
            )
        )
        listOfLanguages.add(
            AppLanguage(
                "mn", "rMN", context.getString(R.string.mongolian),
                R.drawable.ic_flag_nation_mongolian,
                (selectedLanguage == context.getString(R.string.mongolian))
            )
        )
        // This entry passes an empty string as its second value, unlike its neighbours.
        listOfLanguages.add(
            AppLanguage(
                "fa", "", context.getString(R.string.persian),
                R.drawable.ic_flag_nation_iran,
                (selectedLanguage == context.getString(R.string.persian))
            )
        )
        listOfLanguages.add(
            AppLanguage(
                "pt",
                "PT",
                context.getString(R.string.portuguese),
                R.drawable.ic_flag_nation_portugal,
                (selectedLanguage == context.getString(R.string.portuguese))
            )
        )
        listOfLanguages.add(
            AppLanguage(
                "pt", "BR", context.getString(R.string.portuguese_brazil),
                R.drawable.ic_flag_nation_brazil,
                (selectedLanguage == context.getString(R.string.portuguese_brazil))
            )
        )
        listOfLanguages.add(
            AppLanguage(
                "pl", "PL", context.getString(R.string.polish),
                R.drawable.ic_flag_nation_poland,
                (selectedLanguage == context.getString(R.string.polish))
            )
        )
        listOfLanguages.add(
            AppLanguage(
                "ru", "RU", context.getString(R.string.russian),
                R.drawable.ic_flag_nation_russian,
                (selectedLanguage == context.getString(R.string.russian))
            )
        )
        listOfLanguages.add(
            AppLanguage(
                "sr", "RS", context.getString(R.string.serbian),
                R.drawable.ic_flag_nation_serbian,
                (selectedLanguage == context.getString(R.string.serbian))
            )
        )
        listOfLanguages.add(
            AppLanguage(
                "sl",
                "SL",
                context.getString(R.string.slovenian),
                R.drawable.ic_flag_nation_slovenia,
                (selectedLanguage == context.getString(R.string.slovenian))
            )
        )
        listOfLanguages.add(
            AppLanguage(
                "es", "ES", context.getString(R.string.spanish),
                R.drawable.ic_flag_nation_spain,
                (selectedLanguage == context.getString(R.string.spanish))
            )
        )
        listOfLanguages.add(
            AppLanguage(
                "es",
                "DO",
                context.getString(R.string.spanish_dominica),
                R.drawable.ic_flag_nation_dominica,
                (selectedLanguage == context.getString(R.string.spanish_dominica))
            )
        )
        listOfLanguages.add(
            AppLanguage(
                "es", "MX", context.getString(R.string.spanish_mexico),
                R.drawable.ic_flag_nation_mexico,
                (selectedLanguage == context.getString(R.string.spanish_mexico))
            )
        )
        // This entry and the Tamil entry that follows use the same flag drawable.
        listOfLanguages.add(
            AppLanguage(
                "si",
                "LK",
                context.getString(R.string.sinhala),
                R.drawable.ic_flag_nation_sri_lanka,
                (selectedLanguage == context.getString(R.string.sinhala))
            )
        )
        listOfLanguages.add(
            AppLanguage(
                "ta",
                "TA",
                context.getString(R.string.tamil),
                R.drawable.ic_flag_nation_sri_lanka,
                (selectedLanguage == context.getString(R.string.tamil))
            )
        )
        listOfLanguages.add(
            AppLanguage(
                "th", "TH", context.getString(R.string.thai),
                R.drawable.ic_flag_nation_thailand,
                (selectedLanguage == context.getString(R.string.thai))
            )
        )
        listOfLanguages.add(
            AppLanguage(
                "tr",
                "TR",
                context.getString(R.string.turkish),
                R.drawable.ic_flag_nation_turkish,
                (selectedLanguage == context.getString(R.string.turkish))
            )
        )

        // The caller gets the shared companion list itself. Its declared type is read-only, but
        // its contents change on the next call from any instance.
        return listOfLanguages
    }

    /**
     * Returns the saved language display name, or the English display name when nothing is saved.
     * A missing key and an empty saved value both fall back, because the default passed in is the
     * empty string. For example, on a first launch the English entry (the one named
     * R.string.english) comes out selected.
     */
    private fun getSelectedLanguage(): String {
        var selectedLanguage = ShPref.getString("language_key_pref", "")
        if (selectedLanguage == "") {
            selectedLanguage = context.getString(R.string.english)
        }
        return selectedLanguage
    }

    /**
     * Returns the labels to display for each server choice under the current flavor. Any flavor
     * string other than the three checked here yields an empty list.
     */
    fun getShowingServerList(): List<String> {
        val list = ArrayList<String>()
        // getAppFlavor is called again for each comparison. Its current value, branded, takes this
        // first branch, which gives a one-entry list.
        if (getAppFlavor() == "branded") {
            list.add("temp (branded)")

        } else if (getAppFlavor() == "internalTesting") {
            // These three labels line up by index with the three values in the internalTesting
            // branch of getActualServerList. The last label, Custom, is the free-entry slot.
            list.add("Dev - 203.0.113.10")
            list.add("Dev HTTPS TEST - 203.0.113.10")
            list.add("Custom")

        } else if (getAppFlavor() == "publishedDemo") {
            // Each of these four labels pairs with the value at the same position in the
            // publishedDemo branch of getActualServerList.
            list.add("Europe (europe.tracking.example)")
            list.add("USA (usa.tracking.example)")
            list.add("Asia (asia.tracking.example)")
            list.add("Custom")
        }
        return list
    }

    /**
     * Get Server List
     */
    fun getActualServerList(): List<String> {
        val list = ArrayList<String>()

        if (getAppFlavor() == "branded") {
            // The single branded value is the custom slot, so with this flavor the user has no
            // preset server to choose.
            list.add("custom")
        } else if (getAppFlavor() == "internalTesting") {
            list.add("203.0.113.10")
            list.add("https://203.0.113.10")
            list.add("Custom")
        } else if (getAppFlavor() == "publishedDemo") {
            list.add("https://europe.tracking.example/")
            list.add("https://usa.tracking.example/")
            list.add("https://asia.tracking.example/")
            list.add("custom")
        }

        return list
    }

    /**
     * Returns a fixed flavor string, which both server-list methods compare against to choose
     * their branch. With branded returned, each of them produces exactly one entry.
     */
    fun getAppFlavor(): String {
        return "branded"
    }
}
