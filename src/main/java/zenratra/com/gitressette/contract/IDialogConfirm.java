package zenratra.com.gitressette.contract;

/**
 * Receives the OK or Yes of a dialog opened by DialogForm, with the key it was opened with.
 */
public interface IDialogConfirm {

	void OnYes(String key);
}
