/*
 * Builds the account profile screen from the shared Session.personnel record, which onCreateView
 * reloads from preferences before any view is filled. onCreateView calls initViews, loadUserInfo
 * and setupClickListeners in that order. initViews has to run first, because it binds the text
 * views and creates the Firestore and auth handles that the other two use. Taps open history or
 * notifications, sign out, total the user's unpaid commission from the country's Sale collection,
 * or edit the name. An edit goes from showEditDialog to saveToFirestore to saveLocally, so the
 * local "online_data" copy changes only after the remote update succeeds.
 */
package com.ixvodor;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;

import com.ixvodor.util.AppUtils;
import com.ixvodor.util.Session;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.QuerySnapshot;
import com.google.firebase.firestore.DocumentSnapshot;

import java.util.HashMap;
import java.util.Map;
import androidx.fragment.app.Fragment;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import common.helpers.Helpers;

public class AccountProfileFragment extends Fragment
{
	private View rootView;

	private TextView nameText;
	private TextView roleText;

	private String uid;
	private FirebaseFirestore firestore;
	private FirebaseAuth auth;
	private AlertDialog loadingDialog;
	private BottomSheetDialog bottomSheet;
	/**
	 * Running total for the commission query. It is reset both before the query starts and inside
	 * onSuccess, so repeated taps never add onto an earlier result.
	 */
	private long commission;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		rootView = inflater.inflate(R.layout.main_compte, container, false);

		AppUtils.loadPersonnelFromPrefs(getContext());

		initViews();
		loadUserInfo();
		setupClickListeners();

		return rootView;
	}

	private void initViews()
	{
		nameText = rootView.findViewById(R.id.tv_nom);
		roleText = rootView.findViewById(R.id.tv_compte);
		// The notification marker appears only when unreadNotifications holds exactly one entry.
		if (Session.unreadNotifications != null && Session.unreadNotifications.size()==1)
		{
			rootView.findViewById(R.id.rl_notification).setVisibility(View.VISIBLE);
		}

		// The commission button is made visible only for users with an affiliation code. Nothing
		// in this class hides it.
		if(Session.personnel.getAffiliationCode()!=null)
			rootView.findViewById(R.id.iv_commission).setVisibility(View.VISIBLE);


		firestore = FirebaseFirestore.getInstance();
		auth = FirebaseAuth.getInstance();
		// Cached so that the commission loop can skip the user's own sales. This line assumes a
		// user is already signed in.
		uid = auth.getCurrentUser().getUid();
	}

	private void loadUserInfo()
	{
		// A name that is non-null but empty is treated as a broken session: sign out, wipe the
		// stored data and return to the splash screen. A null name does not trigger this branch.
		if(Session.personnel.getNom()!=null && Session.personnel.getNom().equals(""))
		{
			auth.signOut();
			getActivity().getSharedPreferences("online_data", Context.MODE_PRIVATE).edit().clear().commit();
			Helpers.tools.openActivity(getContext(), SplashScreen.class);
			getActivity().finish();
		}

		nameText.setText(Session.personnel.getNom());

		// The role label is chosen by priority. The role "Commercial" wins. Otherwise a non-null
		// role with a non-null affilieur shows "Affilier par: " plus that value. Every other case,
		// including a null role, shows "Utilisateur".
		if(Session.personnel.getRole()!=null && Session.personnel.getRole().equals("Commercial"))
			roleText.setText("Commercial");

		else if (Session.personnel.getRole()!=null && Session.personnel.getAffilieur()!=null)
			roleText.setText("Affilier par: "+Session.personnel.getAffilieur());

		else
			roleText.setText("Utilisateur");
	}

	private void setupClickListeners()
	{

		rootView.findViewById(R.id.llay_historique).setOnClickListener(v ->
				startActivity(new Intent(getContext(), MainHistorique.class)));

		rootView.findViewById(R.id.llay_notification).setOnClickListener(v ->
				startActivity(new Intent(getContext(), MainNotification.class)));

		rootView.findViewById(R.id.llay_deconnecter).setOnClickListener(v ->
				new AlertDialog.Builder(getContext())
						.setTitle("Deconnexion")
						.setMessage("Etes vous sure de vouloir vous deconnectez de votre compte ixvodor ?")
						.setNegativeButton("Non", null)
						.setPositiveButton("Oui", (dialog, which) -> {
							// The preferences are cleared with commit, which writes synchronously.
							// As a result, the stored data is already empty when SplashScreen
							// opens.
							auth.signOut();
							getActivity().getSharedPreferences("online_data", Context.MODE_PRIVATE).edit().clear().commit();
							Helpers.tools.openActivity(getContext(), SplashScreen.class);
							getActivity().finish();
						}).show());

		rootView.findViewById(R.id.iv_commission).setOnClickListener(v ->
		{
			loadingDialog= Helpers.messages.createProgressDialog(getContext(), "Récupération de votre commission...");
			loadingDialog.show();

			commission = 0;
			// Selects the country's sales whose uidList array contains the current uid and whose
			// pay flag is false.
			firestore.collection(Session.personnel.getPays()).document("Sale").collection("Collection")
					.whereArrayContains("uidList",auth.getCurrentUser().getUid())
					.whereEqualTo("pay",false).get()
					.addOnSuccessListener(new OnSuccessListener<QuerySnapshot>() {
						@Override
						public void onSuccess(QuerySnapshot queryDocumentSnapshots)
						{
							commission=0;
							for (DocumentSnapshot documentSnapshot : queryDocumentSnapshots)
							{
								// count only sales made by other users
								if(!documentSnapshot.getString("uid").equals(uid))
								{
									Long commission_basique=documentSnapshot.getLong("commission");
									Long quantite=documentSnapshot.getLong("quantite");

									// Each counted sale adds its commission multiplied by its
									// quantite. For example, sales of 500×3 and 200×1 give 1700,
									// which is formatted by formatPrice.
									commission+=commission_basique*quantite;
								}

							}

							loadingDialog.dismiss();


							showDetailSheet(R.drawable.ic_money_high, "Votre Commission", Helpers.tools.formatPrice(commission));
						}
					}).addOnFailureListener(new OnFailureListener() {
				@Override
				public void onFailure(Exception e) {
					// On failure the progress dialog is dismissed and the exception message is
					// shown; no sheet opens.
					loadingDialog.dismiss();
					Toast.makeText(getContext(), "Erreur: "+e.getMessage(), Toast.LENGTH_SHORT).show();
				}
			});

		});


		rootView.findViewById(R.id.llay_username).setOnClickListener(v ->
				showEditDialog("Nom"));
	}

	/**
	 * Fills the shared detail layout with an icon, a title and a value. Each call replaces the
	 * bottomSheet field, and the close button dismisses that same sheet.
	 */
	private void showDetailSheet(int imageRes, String title, String value)
	{
		bottomSheet = new BottomSheetDialog(getContext(), R.style.BottomSheetDialogTheme);
		bottomSheet.setContentView(R.layout.sheet_commande_detail);

		TextView titleView = bottomSheet.findViewById(R.id.tv_text1);
		TextView valueView = bottomSheet.findViewById(R.id.tv_text2);
		ImageView imageView = bottomSheet.findViewById(R.id.iv_image);

		titleView.setText(title);
		valueView.setText(value);
		imageView.setImageResource(imageRes);

		bottomSheet.findViewById(R.id.iv_close).setOnClickListener(v ->
				bottomSheet.dismiss());

		bottomSheet.show();
	}

	/**
	 * The field string selects the mode. "Nom" edits the name with word capitalisation; any other
	 * string edits the payment number with a phone keyboard. This fragment only ever passes "Nom".
	 */
	private void showEditDialog(String field)
	{
		bottomSheet = new BottomSheetDialog(getContext(), R.style.BottomSheetDialogTheme);
		bottomSheet.setContentView(R.layout.sheet_edit_username);

		TextView titleView = bottomSheet.findViewById(R.id.tv_text);
		EditText inputEdit = bottomSheet.findViewById(R.id.editext);

		if (field.equals("Nom"))
		{
			titleView.setText("Votre nom et prénom");
			inputEdit.setText(Session.personnel.getNom());
			inputEdit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS);

		}
		else
		{
			titleView.setText("Votre numéro de paiement");
			inputEdit.setText(Session.personnel.getPayement_number());
			inputEdit.setInputType(InputType.TYPE_CLASS_PHONE);
		}

		bottomSheet.findViewById(R.id.cv_save).setOnClickListener(v ->
		{
			String value = inputEdit.getText().toString().trim();

			// The value is trimmed first, so input made only of spaces is rejected and the sheet
			// stays open.
			if (TextUtils.isEmpty(value))
			{
				Toast.makeText(getContext(), "Remplissez d'abord le champs....", Toast.LENGTH_SHORT).show();
			}
			else
			{
				bottomSheet.dismiss();
				loadingDialog = Helpers.messages.createProgressDialog(getContext(), "Connexion en cours...");
				loadingDialog.show();

				saveToFirestore(field, value);
			}
		});

		bottomSheet.findViewById(R.id.iv_close).setOnClickListener(v ->
				bottomSheet.dismiss());

		bottomSheet.show();
	}

	private void saveToFirestore(String field, String value)
	{
		Map<String, Object> updates = new HashMap<>();
		// The field is mapped to its key the same way in saveLocally, which keeps the remote and
		// local copies under matching keys.
		updates.put(field.equals("Nom") ? "nom" : "payement_number", value);

		// update() changes only the given key on the user's document, which is keyed by uid. If
		// that document does not exist, the task fails and ends in the error branch.
		firestore.collection(Session.personnel.getPays()).document("Users").collection("Collection")
				.document(auth.getCurrentUser().getUid())
				.update(updates)
				.addOnCompleteListener(new OnCompleteListener<Void>() {

					@Override
					public void onComplete(Task<Void> task) {
						if (task.isSuccessful()) {
							loadingDialog.dismiss();
							saveLocally(field, value);
							Toast.makeText(getContext(), "Enrégistrement terminé...", Toast.LENGTH_SHORT).show();
						} else {
							loadingDialog.dismiss();
							Toast.makeText(getContext(), "Erreur: " + task.getException().getMessage(), Toast.LENGTH_SHORT).show();
						}

					}
				});
	}

	private void saveLocally(String field, String value)
	{
		// apply() updates the in-memory preferences at once, so the reload just below already sees
		// the new value even though the disk write finishes later.
		SharedPreferences.Editor dataEditor = getActivity()
				.getSharedPreferences("online_data", Context.MODE_PRIVATE).edit();

		dataEditor.putString(field.equals("Nom") ? "nom" : "payement_number", value);
		dataEditor.apply();

		AppUtils.loadPersonnelFromPrefs(getContext());
	}

}
