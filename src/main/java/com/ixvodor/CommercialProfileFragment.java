/*
 * Builds the commercial user's profile screen from Session.personnel, which onCreateView reloads
 * from preferences before initViews, loadUserInfo and setupClickListeners run in that order. Taps
 * show the recruiter's name and code in a detail sheet, open history or notifications, sign out,
 * or total unpaid commission from the country's Sale collection. Both the name and the payment
 * number can be edited. An edit goes from showEditDialog to saveToFirestore to saveLocally, so the
 * local "online_data" copy is written only after the remote update succeeds.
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

public class CommercialProfileFragment extends Fragment
{
	private View rootView;

	private TextView nameText;
	private TextView roleText;

	private FirebaseFirestore firestore;
	private FirebaseAuth auth;

	private AlertDialog loadingDialog;
	private BottomSheetDialog bottomSheet;
	/**
	 * Running total for the commission query. It is reset before the query and again in onSuccess,
	 * so repeated taps start from zero.
	 */
	private long commission;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		rootView = inflater.inflate(R.layout.main_commercial, container, false);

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
		// The notification marker is shown only when unreadNotifications holds exactly one entry. A
		// null, empty or longer list leaves it as laid out.
		if (Session.unreadNotifications != null && Session.unreadNotifications.size()==1)
		{
			rootView.findViewById(R.id.rl_notification).setVisibility(View.VISIBLE);
		}

		// No uid is cached here; the current user is read from auth each time a query or update is
		// built.
		firestore = FirebaseFirestore.getInstance();
		auth = FirebaseAuth.getInstance();
	}

	private void loadUserInfo()
	{

		// Any exception from reading Session.personnel is swallowed, which leaves both labels as
		// laid out. Unlike the other profile screen, the role text is shown exactly as stored.
		try
		{
			nameText.setText(Session.personnel.getNom());
			roleText.setText(Session.personnel.getRole());
		}
		catch (Exception e){}


	}

	private void setupClickListeners()
	{
		// Both recruiter entries reuse showDetailSheet with values read from Session.personnel at
		// tap time, so they reflect the latest reload.
		rootView.findViewById(R.id.llay_recruteur).setOnClickListener(v ->
				showDetailSheet(R.drawable.ic_parrent_high, "Votre recruteur", Session.personnel.getNomRecruteur()));

		rootView.findViewById(R.id.llay_code).setOnClickListener(v ->
				showDetailSheet(R.drawable.ic_parrent_code, "Recruteur code", Session.personnel.getIdentifiantRecruteur()));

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
							auth.signOut();
							// commit writes synchronously, so the stored data is already empty
							// when SplashScreen starts and this activity finishes.
							getActivity().getSharedPreferences("online_data", Context.MODE_PRIVATE).edit().clear().commit();
							Helpers.tools.openActivity(getContext(), SplashScreen.class);
							getActivity().finish();
						}).show());

		rootView.findViewById(R.id.iv_commission).setOnClickListener(v ->
		{
			loadingDialog= Helpers.messages.createProgressDialog(getContext(), "Récupération de votre commission...");
			loadingDialog.show();

			commission = 0;
			// Selects the country's sales whose uidList contains the current uid and whose pay
			// flag is false.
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
								Long commission_basique=documentSnapshot.getLong("commission");
								Long quantite=documentSnapshot.getLong("quantite");

								// Every matching sale counts, including the user's own. For
								// example, 300×2 plus 100×4 gives 1000 before formatPrice.
								commission+=commission_basique*quantite;

							}

							loadingDialog.dismiss();


							showDetailSheet(R.drawable.ic_money_high, "Votre Commission", Helpers.tools.formatPrice(commission));
						}
					}).addOnFailureListener(new OnFailureListener() {
				@Override
				public void onFailure(Exception e) {
					loadingDialog.dismiss();
					Toast.makeText(getContext(), "Erreur: "+e.getMessage(), Toast.LENGTH_SHORT).show();
				}
			});

		});

		// "Payement" is not "Nom", so it takes the payment-number branch of showEditDialog.
		rootView.findViewById(R.id.llay_payement).setOnClickListener(v ->
				showEditDialog("Payement"));

		rootView.findViewById(R.id.llay_username).setOnClickListener(v ->
				showEditDialog("Nom"));
	}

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

			// The trimmed value must be non-empty; otherwise a toast asks for input and the sheet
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
		// Uses the same key mapping as saveLocally, so the remote and local copies stay under
		// matching keys.
		updates.put(field.equals("Nom") ? "nom" : "payement_number", value);

		// update() touches only this key on the user's document, keyed by the current uid. A
		// missing document makes the task fail into the error branch.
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
		SharedPreferences.Editor dataEditor = getActivity()
				.getSharedPreferences("online_data", Context.MODE_PRIVATE).edit();

		dataEditor.putString(field.equals("Nom") ? "nom" : "payement_number", value);
		// apply() makes the new value visible in memory at once, so loadPersonnelFromPrefs below
		// picks it up immediately.
		dataEditor.apply();

		AppUtils.loadPersonnelFromPrefs(getContext());
	}
}
