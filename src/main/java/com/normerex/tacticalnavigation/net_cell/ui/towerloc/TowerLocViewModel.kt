/*
 * Loads cell towers around a location and publishes them to observers through the currentTower
 * LiveData. The repository's Single runs on the IO scheduler and reports on the main thread, which
 * is the thread that setting LiveData.value requires. Each subscription's Disposable is kept in
 * compositeDisposable, and onCleared clears it so a pending request stops delivering once the
 * ViewModel is gone.
 */
package com.normerex.tacticalnavigation.net_cell.ui.towerloc

import android.util.Log

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel

import com.normerex.tacticalnavigation.net_cell.models.CellClusterItem
import com.normerex.tacticalnavigation.net_cell.models.Response
import com.normerex.tacticalnavigation.net_cell.repositories.CellTowersRepository

import io.reactivex.SingleObserver
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers

class TowerLocViewModel : ViewModel() {
    private val compositeDisposable = CompositeDisposable()
    var cellTowersRepository: CellTowersRepository =CellTowersRepository()
    var currentTower: MutableLiveData<List<CellClusterItem>> = MutableLiveData()

    fun getTowersByLoaction(mcc:Int, lat:Double, lon:Double, radius:Int){
        cellTowersRepository.getTowersByLoaction(mcc, lat,lon,radius)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : SingleObserver<Response> {
                    override fun onSubscribe(d: Disposable) {
                        // Keeping the handle here lets onCleared cancel the request if it is still
                        // running.
                        compositeDisposable.add(d)
                    }

                    override fun onSuccess(t: Response) {
                        Log.d("RequestMeeeeesg", t.articles!!.size.toString())
                        // Observers get an empty list first and then the fetched list, so each
                        // success causes two updates.
                        currentTower.value=listOf()
                        currentTower.value=t.articles!!
                    }

                    override fun onError(e: Throwable) {
                        // A failed request publishes an empty list, the same result observers see
                        // when no towers are found.
                        currentTower.value=listOf()
                        Log.d("RequestMsg", e.message.toString())

                    }

                })
    }

    override fun onCleared() {
        compositeDisposable.clear()
        super.onCleared()
    }
}
