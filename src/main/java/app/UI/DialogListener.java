package app.UI;

public interface DialogListener {

	void onDialogResult(Dialog source, int action);
}
