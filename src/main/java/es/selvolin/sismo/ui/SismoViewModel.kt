/*
 * Holds the screen state for an earthquake feed in one MutableStateFlow and exposes it read-only
 * as ui. On start it seeds the online flag, follows the default network, loads a country catalog
 * and then calls refresh. refresh shows the cached snapshot for the current period before the
 * fetched one. Each snapshot's events are tagged with a country and filtered on
 * Dispatchers.Default. Filtering reruns on tick, on filter changes and after each snapshot is
 * shown. Preference changes are saved under a mutex.
 */
package es.selvolin.sismo.ui

import android.app.Application
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import es.selvolin.sismo.alerts.AlertScheduler
import es.selvolin.sismo.data.Repository
import es.selvolin.sismo.data.SettingsStore
import es.selvolin.sismo.data.Snapshot
import es.selvolin.sismo.domain.Filters
import es.selvolin.sismo.domain.Period
import es.selvolin.sismo.domain.Preferences
import es.selvolin.sismo.domain.filterEvents
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

class SismoViewModel(application: Application) : AndroidViewModel(application) {
    private val repo      = Repository(application)
    private val settings  = SettingsStore(application)
    /**
     * Preferences are read once, synchronously, when the view model is built; later changes go
     * only through preferences().
     */
    private val state     = MutableStateFlow(UiState(preferences = settings.read()))
    val ui = state.asStateFlow()
    private var loadJob: Job? = null
    private var filterJob: Job? = null
    private val settingsMutex = Mutex()
    private val connectivity = application.getSystemService(ConnectivityManager::class.java)
    /**
     * Both overrides ignore the arguments and re-query the active network through online(), so the
     * flag always reflects the current default network.
     */
    private val callback = object : ConnectivityManager.NetworkCallback() {
        override fun onCapabilitiesChanged(n: Network, c: NetworkCapabilities) {
            state.update { it.copy(online = online()) }
        }

        override fun onLost(n: Network) {
            state.update { it.copy(online = online()) }
        }
    }

    init {
        // Seeds the flag before the callback is registered, so ui carries a value even if no
        // callback fires.
        state.update { it.copy(online = online()) }
        connectivity.registerDefaultNetworkCallback(callback)
        viewModelScope.launch {
            try {
                val catalog = repo.countries()
                state.update { it.copy(countries = catalog) }
                // Runs only after the catalog is stored, so present() can assign countries; if
                // countries() throws, this first refresh is skipped and only the message is shown.
                refresh()
            } catch (_: Exception) {
                state.update {
                    it.copy(message = "No se ha podido cargar la cartografía incorporada")
                }
            }
        }
    }

    private fun online(): Boolean {
        val current = connectivity.getNetworkCapabilities(connectivity.activeNetwork)
        return current?.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED) == true
    }

    fun tick() {
        state.update { it.copy(now = System.currentTimeMillis()) }
        applyFilters()
    }

    fun period(p: Period) {
        // Choosing the same period does nothing. Otherwise the old period's snapshot and events
        // are cleared, so they are not shown under the new period.
        if (p == state.value.period) return
        state.update { it.copy(period = p, snapshot = null, events = emptyList(),
            filtered = emptyList(), confirmed = false) }
        refresh()
    }

    fun filters(f: Filters) { state.update { it.copy(filters = f) }; applyFilters() }
    private fun applyFilters() {
        // Cancelling the previous job means its withContext throws on return, so a stale result
        // never overwrites a newer one.
        filterJob?.cancel()
        filterJob = viewModelScope.launch {
            // Works on the state as read at launch; changes made while filtering are picked up by
            // the next applyFilters call.
            val current = state.value
            val visible = withContext(Dispatchers.Default) {
                filterEvents(current.events, current.filters, current.period, current.now)
            }
            state.update { it.copy(filtered = visible) }
        }
    }

    private suspend fun present(s: Snapshot?) {
        if (s == null) return
        val catalog = state.value.countries
        val events = withContext(Dispatchers.Default) {
            // Events the catalog cannot place, or every event when the catalog is still null, get
            // the fallback label.
            s.feed.events.map { item ->
                item.copy(country = catalog?.country(item.point) ?: "Mar / sin asignar")
            }
        }
        state.update { it.copy(snapshot = s, events = events) }
        applyFilters()
    }

    fun refresh() {
        // A running job is cancelled only while the loading flag is set.
        if (loadJob?.isActive == true && state.value.loading) loadJob?.cancel()
        loadJob = viewModelScope.launch {
            val p = state.value.period
            state.update {
                it.copy(loading = true, confirmed = false, message = "Consultando USGS…")
            }
            try {
                // Show the cached snapshot first, then the freshly fetched one.
                present(repo.cached(p))
                // The result may carry a null snapshot, which present() ignores, leaving the
                // cached one on screen.
                val result = repo.refresh(p)
                present(result.snapshot)
                state.update {
                    it.copy(
                        confirmed = result.networkChecked,
                        message = result.message,
                        now = System.currentTimeMillis(),
                    )
                }
            } finally {
                // Runs after success or failure. A job cancelled for a newer load leaves the flag
                // to that load, which set it already.
                if (isActive) state.update { it.copy(loading = false) }
            }
        }
    }

    fun preferences(p: Preferences) {
        val old = state.value.preferences
        state.update { it.copy(preferences = p) }
        viewModelScope.launch {
            runCatching {
                settingsMutex.withLock {
                    withContext(Dispatchers.IO) { settings.save(p) }
                    // Saving always happens. Alerts are rescheduled only when alerts,
                    // intervalMinutes or wifiOnly differ from the previous value. For example,
                    // changing only another field saves without rescheduling.
                    if (
                        p.alerts != old.alerts ||
                        p.intervalMinutes != old.intervalMinutes ||
                        p.wifiOnly != old.wifiOnly
                    ) {
                        AlertScheduler.schedule(getApplication(), p)
                    }
                }
            }.onFailure {
                // The new preferences stay in state even when saving fails; only the message
                // reports the failure.
                state.update { it.copy(message = "No se han podido guardar los ajustes") }
            }
        }
    }

    override fun onCleared() {
        // Stops network callbacks from updating state after the view model is cleared.
        connectivity.unregisterNetworkCallback(callback)
        super.onCleared()
    }
}
