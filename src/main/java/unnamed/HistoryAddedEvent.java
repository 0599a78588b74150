package unnamed;

import alnolor.instasaver.instasave.vo.HistoryVo;

/**
 * EventBus event: a history row was saved.
 */
public class HistoryAddedEvent {

    public HistoryVo historyVo;

    public HistoryAddedEvent(HistoryVo historyVo) {
        this.historyVo = historyVo;
    }
}
