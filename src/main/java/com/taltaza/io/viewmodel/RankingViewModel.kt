/*
 * Holds three LiveData lists of answers for ranking, image ordering and video ordering; it
 * contains no logic.
 */
package com.taltaza.io.viewmodel

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.taltaza.io.models.Page

class RankingViewModel: ViewModel() {
    var rankingAnswers = MutableLiveData<List<Page.RankingAnswer>>()
    var orderImageAnswers = MutableLiveData<List<Page.OrderImageAnswer>>()
    var orderVideoAnswers = MutableLiveData<List<Page.OrderVideoAnswer>>()
}
