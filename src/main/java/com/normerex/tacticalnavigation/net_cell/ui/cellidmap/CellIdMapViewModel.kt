/*
 * Runs tower queries through CellTowersRepository on the IO scheduler and delivers the results on
 * the main thread into LiveData that screens observe. Location queries fill towersList1, and
 * single-cell searches fill cellSearchResult; either gets an empty list on error. Each request's
 * Disposable is kept in compositeDisposable, and onCleared disposes them so late replies are
 * dropped once the ViewModel goes away. cellsList and towersList are not written here.
 */
package com.normerex.tacticalnavigation.net_cell.ui.cellidmap

import android.util.Log

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel

import com.normerex.tacticalnavigation.net_cell.models.Cell
import com.normerex.tacticalnavigation.net_cell.models.CellClusterItem
import com.normerex.tacticalnavigation.net_cell.models.Response
import com.normerex.tacticalnavigation.net_cell.repositories.CellTowersRepository

import io.reactivex.SingleObserver
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers

class CellIdMapViewModel() : ViewModel() {
    var cellTowersRepository = CellTowersRepository()
    var cellsList = MutableLiveData<List<Cell>>()
    var towersList = MutableLiveData<List<Cell>>()
    var towersList1 = MutableLiveData<List<CellClusterItem>>()
    var cellSearchResult = MutableLiveData<List<CellClusterItem>>()


    /**
     * Collects the Disposable of every request started by either query method; each is added in
     * onSubscribe.
     */
    private val compositeDisposable = CompositeDisposable()
    fun getTowersByLoaction(
        mcc: Int,
        lat: Double,
        lon: Double,
        radius: Int
    ) {
        cellTowersRepository.getTowersByLoaction(mcc, lat, lon, radius)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : SingleObserver<Response> {
                override fun onSuccess(t: Response) {
                    Log.d("RequestMeeeeesg", t.articles!!.size.toString())
                    // setValue on the main thread notifies active observers at once, so they see
                    // an empty list before the new one. An inactive observer only gets the latest
                    // value.
                    towersList1.value = emptyList()
                    towersList1.value = t.articles!!
                }

                override fun onSubscribe(d: Disposable) {
                    compositeDisposable.add(d)
                }

                override fun onError(e: Throwable) {
                    // A failure replaces any earlier towers with an empty list rather than leaving
                    // them in place.
                    towersList1.value = emptyList()
                    Log.d("RequestMsg", e.message.toString())
                }
            })
    }

    fun cellSearch(mcc: Int, net: Int, area: Int, cell: Int) {
        cellTowersRepository.cellSearch(mcc, net, area, cell)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : SingleObserver<Response> {
                override fun onSuccess(t: Response) {
                    // Unlike the location query, this does not empty the old result first, so
                    // observers get only the new list.
                    cellSearchResult.value = t.articles!!
                    Log.d("RequestMeeeeesgSearch", t.articles!!.size.toString())

                }

                override fun onSubscribe(d: Disposable) {
                    compositeDisposable.add(d)
                }

                override fun onError(e: Throwable) {
                    cellSearchResult.value = emptyList()
                    Log.d("RequestMsgSearch", e.message.toString())
                }
            })
    }

    override fun onCleared() {
        // Disposing pending requests here stops their callbacks from writing LiveData after the
        // ViewModel is cleared.
        compositeDisposable.clear()
        super.onCleared()
    }
}
