/*
 * Shows per-sport workout session counts from the activity-scoped WorkoutStatisticsViewModel in a
 * RecyclerView, switching between loading, error and content views. The view binding exists only
 * between onCreateView and onDestroyView. State collection starts in onViewCreated and runs only
 * while the view is at least STARTED. Tapping a row asks the view model to open that sport's
 * workouts, and the retry button asks it to reload.
 */
package nodomain.freeyourgadget.gadgetbridge.activities.workouts.statistics

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.core.view.isVisible
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import androidx.recyclerview.widget.LinearLayoutManager

import kotlinx.coroutines.launch

import nodomain.freeyourgadget.vitabridge.R
import nodomain.freeyourgadget.vitabridge.databinding.FragmentSportListBinding

/** Lists the workout session counts per sport across the loaded period. */
class SportListFragment : Fragment() {
    private var _binding: FragmentSportListBinding? = null
    /**
     * Throws if read before onCreateView or after onDestroyView, so it must only be used while the
     * view exists.
     */
    private val binding get() = _binding!!

    /**
     * Scoped to the host activity, so other fragments of the same activity share this state.
     */
    private val viewModel by activityViewModels<WorkoutStatisticsViewModel>()

    /**
     * Created once per fragment, so it outlives individual views; only the tapped row's kindCode
     * is passed to the view model.
     */
    private val adapter = SportListAdapter { row -> viewModel.openSportWorkouts(row.kindCode) }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View {
        _binding = FragmentSportListBinding.inflate(inflater, container, false)
        binding.sportList.layoutManager = LinearLayoutManager(requireContext())
        binding.sportList.adapter = adapter
        binding.sportList.addItemDecoration(SportRowDividerDecoration(requireContext()))
        binding.sportRetry.setOnClickListener { viewModel.reload() }
        return binding.root
    }

    override fun onDestroyView() {
        // Detaching the adapter lets the destroyed RecyclerView be released while the fragment
        // still holds the adapter.
        binding.sportList.adapter = null
        _binding = null
        super.onDestroyView()
    }

    override fun onResume() {
        super.onResume()
        requireActivity().setTitle(getString(R.string.activity_summaries_statistics))
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        viewLifecycleOwner.lifecycleScope.launch {
            viewLifecycleOwner.repeatOnLifecycle(Lifecycle.State.STARTED) {
                viewModel.state.collect { state ->
                    binding.sportLoading.isVisible = state.isLoading
                    // Loading takes precedence, so an error is shown only once loading has
                    // finished.
                    binding.sportError.isVisible = state.error != null && !state.isLoading
                    binding.sportContent.isVisible = !state.isLoading && state.error == null
                    // When data is null, submitList is not called and the adapter keeps its
                    // previous list, while visibility still follows the loading and error flags.
                    state.data?.let { statistics ->
                        adapter.submitList(statistics.sportCounts)
                        binding.sportEmpty.isVisible = statistics.sportCounts.isEmpty()
                    }
                }
            }
        }
    }
}
