package app.UI;

public interface DialogListener {

	void onResult(Dialog source, int action);
}
