/*
 * Lets a user pick a server environment from a dialog and saves that environment's API, web and
 * Laya URLs in one preference file. The caller supplies the list of EnviromentEntity records.
 * showSwithcer lists their names, and a tap saves the chosen entry's three URLs before handing the
 * entry to the SwitchCallback. The getters read the saved values back and return an empty string
 * until a choice has been made.
 */
package com.telrilio.parent.common

import android.app.Activity
import android.content.Context
import androidx.appcompat.app.AlertDialog
import com.melmemex.utils.EasyPreference
import com.melmemex.utils.ToastUtil

/**
 * 手动切换环境
 */
class SwitchEnv(val  mEnviromentEntities: List<EnviromentEntity> = arrayListOf())
{
    /**
     * Name of the preference file that every save and get below uses; the three constants after it
     * are keys inside that file.
     */
    val CURRENT_ENVIROMENT = "current_enviroment"
    val CURRENT_APIURL = "current_apiurl"
    val CURRENT_WEBURL = "current_weburl"
    val CURRENT_LAYAURL = "current_layaurl"
    fun saveCurApiUrl(context: Context,apiUrl: String)
    {
        EasyPreference.get(context,CURRENT_ENVIROMENT).addString(CURRENT_APIURL,apiUrl).commit()
    }
    fun getCurApiUrl(context: Context):String{
       return EasyPreference.get(context,CURRENT_ENVIROMENT).getString(CURRENT_APIURL, "")
     }

    fun saveCurWebUrl(context: Context,webUrl:String)
    {
        EasyPreference.get(context,CURRENT_ENVIROMENT).addString(CURRENT_WEBURL,webUrl).commit()
    }
    fun getCurWebUrl(context: Context):String{
        return EasyPreference.get(context,CURRENT_ENVIROMENT).getString(CURRENT_WEBURL, "")
    }

    fun saveCurLayaUrl(context: Context,layaUrl: String)
    {
        EasyPreference.get(context,CURRENT_ENVIROMENT).addString(CURRENT_LAYAURL,layaUrl).commit()
    }
    fun getCurLayaUrl(context: Context):String{
        return EasyPreference.get(context,CURRENT_ENVIROMENT).getString(CURRENT_LAYAURL, "")
    }


    /**
     * Finds the first entry whose API URL matches exactly and returns its name; with no match, or
     * an empty list, it returns the text "null" rather than a null value.
     */
    fun getEnvNameByApi(apiUrl: String): String {
        mEnviromentEntities.firstOrNull { it.apiUrl == apiUrl }?.apply {

            return this.envName
        }
        return "null"
    }

    fun showSwithcer(activity: Activity,switchCallback: SwitchCallback) {
        // If no environments are configured, a toast is shown and no dialog opens.
        mEnviromentEntities.takeIf {
            it.isEmpty()
        }?.apply {
            ToastUtil.toast(activity,"请先配置环境数据")
            return@showSwithcer
        }
        val builder = AlertDialog.Builder(activity)
        // Labels are filled by index so that the tapped position "which" maps straight back to
        // mEnviromentEntities[which].
        val array = arrayOfNulls<CharSequence>(mEnviromentEntities.size)
        array.forEachIndexed { index, charSequence ->
            array[index] = mEnviromentEntities[index].envName
        }
        builder.setItems(array) { dialog, which ->
                saveCurApiUrl(activity,mEnviromentEntities[which].apiUrl)
                saveCurWebUrl(activity,mEnviromentEntities[which].webUrl)
                saveCurLayaUrl(activity,mEnviromentEntities[which].layaUrl)
                switchCallback.switchEnv(mEnviromentEntities[which])

        }

        val dialog = builder.create()

        dialog.show()
    }


    class EnviromentEntity(val envName: String, val apiUrl: String, val webUrl: String, val layaUrl: String);

    interface SwitchCallback {
        fun switchEnv(enviromentEntity: EnviromentEntity)
    }
}
