/*
 * Sends the checklist-template requests (list, delete, update, create) through NetworkingManager
 * and reports each result to the ServiceTemplatesViewModel it was built with. Every call is queued
 * asynchronously and handled the same way. A successful response with a body triggers a view model
 * update. A null body, an error body, a failed status without a body or a transport failure each
 * become a message passed to setGlobalError. No state is kept here; results reach the screen only
 * through the view model's LiveData.
 */
package android.gpswox.com.gpswoxclientv3.mainScreen.views.deviceInfo.services.checklistTemplates

import android.app.Application
import android.gpswox.com.gpswoxclientv3.R
import android.gpswox.com.gpswoxclientv3.models.SuccessResponse
import android.gpswox.com.gpswoxclientv3.models.services.checklist.ChecklistTemplatesResponse
import android.gpswox.com.gpswoxclientv3.models.services.checklist.TemplateData
import android.gpswox.com.gpswoxclientv3.utils.networking.NetworkingHelper
import android.gpswox.com.gpswoxclientv3.utils.networking.NetworkingManager
import java.util.ArrayList
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class ServiceTemplatesRepository(
    private val viewModel: ServiceTemplatesViewModel,
    private val app: Application
) {



    /**
     * Gets list of available checklist templates
     */
    fun fetchTemplatesList(){
        // Retrofit on Android runs these callbacks on the main thread, which the view model's
        // direct LiveData value assignments rely on.
        NetworkingManager.invoke().getTemplatesList().enqueue(object  :
        Callback<ChecklistTemplatesResponse>{
            override fun onResponse(
                call: Call<ChecklistTemplatesResponse>,
                response: Response<ChecklistTemplatesResponse>
            ) {
                // A successful status with a body passes the parsed response on; a successful
                // status with no body reports the HTTP status message instead.
                if (response.isSuccessful){
                    response.body()?.let {
                        viewModel.setTemplatesData(it)
                    } ?: viewModel.setGlobalError(response.message())
                }else{
                    // An error body is turned into text by NetworkingHelper; without one, the
                    // generic errorHappened string is shown.
                    if (response.errorBody() != null){
                            viewModel.setGlobalError(
                                NetworkingHelper.handleErrorBody(
                                response.errorBody()!!))
                    }else{
                        viewModel.setGlobalError(app.getString(R.string.errorHappened))
                    }
                }
            }

            override fun onFailure(call: Call<ChecklistTemplatesResponse>, t: Throwable) {
              // Transport failure: the throwable's message is used, or the generic string when the
              // throwable has none.
              viewModel.setGlobalError((t.localizedMessage ?: app.getString(R.string.errorHappened)))

            }

        })
    }

    /**
     * Deletes template from list of templates
     * @param [data] TemplateData object which need to be deleted
     */
   fun deleteTemplate(data: TemplateData) {

       NetworkingManager.invoke().deleteTemplate(data.id).enqueue(object :
           Callback<SuccessResponse> {
           override fun onResponse(
               call: Call<SuccessResponse>,
               response: Response<SuccessResponse>
           ) {
               if (response.isSuccessful){
                   response.body()?.let {
                       // The body's content is not read; the original TemplateData is handed back
                       // so the view model can drop it from the list it already holds.
                       viewModel.updateAfterDelete(data)
                   } ?: viewModel.setGlobalError(response.message())
               }else{
                   if (response.errorBody() != null){
                       viewModel.setGlobalError(
                           NetworkingHelper.handleErrorBody(
                               response.errorBody()!!))
                   }else{
                       viewModel.setGlobalError(app.getString(R.string.errorHappened))
                   }
               }
           }

           override fun onFailure(call: Call<SuccessResponse>, t: Throwable) {
               viewModel.setGlobalError(
                   t.localizedMessage ?: app.getString(R.string.errorHappened)
               )
           }
       })
   }

    /**
     * Updates existing template
     * @param [id] id of template which is changed
     * @param [title] New title of template
     * @param [selectedType] Device type for which template is used
     * @param [activitysMap] map of activities which remain on template
     * @param [newItems] list of newly created activities
     */
   fun updateTemplate(id: Int,
                      title: String,
                      selectedType: Int,
                      activitysMap: MutableMap<String, String>,
                      newItems: ArrayList<String>) {

        // selectedType goes third here, although the view model's updateTemplateData takes it as
        // its last parameter.
        NetworkingManager.invoke().updateTemplate(id,
            title,
            selectedType,
            activitysMap,
            newItems).enqueue(object :
            Callback<SuccessResponse> {
            override fun onResponse(
                call: Call<SuccessResponse>,
                response: Response<SuccessResponse>
            ) {
                if (response.isSuccessful){
                    response.body()?.let {
                     // Success only raises the view model's success flag; the template list is not
                     // fetched again here.
                     viewModel.closeViewAfterSuccess()
                 } ?: viewModel.setGlobalError(response.message())
             }else{
                 if (response.errorBody() != null){
                     viewModel.setGlobalError(
                         NetworkingHelper.handleErrorBody(
                             response.errorBody()!!))
                 }else{
                     viewModel.setGlobalError(app.getString(R.string.errorHappened))
                 }
             }
            }

            override fun onFailure(call: Call<SuccessResponse>, t: Throwable) {
                viewModel.setGlobalError(
                    t.localizedMessage ?: app.getString(R.string.errorHappened)
                )
            }
        })
    }

    /**
     * Creates new template of checklist
     * @param [title] New title of template
     * @param [selectedType] Device type for which template is used
     * @param [activitysArrayList] list of newly created activities
     */
    fun addNewTemplate(title: String,
                       selectedType: Int,
                       activitysArrayList: ArrayList<String>) {


        // An empty list is sent as a single blank activity
        if (activitysArrayList.size <= 0){
            // The blank entry is added to the caller's own list, so the caller sees it afterwards
            // too.
            activitysArrayList.add(" ")
        }

        NetworkingManager.invoke().addNewTemplate(title,
            selectedType,
            activitysArrayList).enqueue(object :
            Callback<SuccessResponse> {
            override fun onResponse(
                call: Call<SuccessResponse>,
                response: Response<SuccessResponse>
            ) {
                if (response.isSuccessful){
                    response.body()?.let {
                        // Same handling as updateTemplate: success closes the view through the
                        // success flag, and anything else becomes a global error.
                        viewModel.closeViewAfterSuccess()
                    } ?: viewModel.setGlobalError(response.message())
                }else{
                    if (response.errorBody() != null){
                        viewModel.setGlobalError(
                            NetworkingHelper.handleErrorBody(
                                response.errorBody()!!))
                    }else{
                        viewModel.setGlobalError(app.getString(R.string.errorHappened))
                    }
                }
            }

            override fun onFailure(call: Call<SuccessResponse>, t: Throwable) {
                viewModel.setGlobalError(
                    t.localizedMessage ?: app.getString(R.string.errorHappened))
            }
        })
    }


}
