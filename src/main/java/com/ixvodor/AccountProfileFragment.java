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

import c.d.a.a.h.e_2;
import c.d.a.a.h.g_2;
import c.d.a.a.h.k;

import com.ixvodor.util.AppUtils;
import com.ixvodor.util.Session;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.e0;
import com.google.firebase.firestore.i;

import java.util.HashMap;
import java.util.Map;

/**
 * Profile screen for a regular account. It shows the name and a role label, lets the user edit the
 * name, and, when an affiliation code exists, lets them total unpaid commission from other users'
 * sales.
 */
public class AccountProfileFragment extends b.j.a.d_2
{
	private View rootView;

	private TextView nameText;
	private TextView roleText;

	/**
	 * Captured once in initViews and compared against each sale's uid when totalling commission.
	 */
	private String uid;
	private FirebaseFirestore firestore;
	private FirebaseAuth auth;
	private AlertDialog loadingDialog;
	private com.google.android.material.bottomsheet.a_2 bottomSheet;
	private long commission;

	@Override
	public View h0(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		rootView = inflater.inflate(R.layout.main_compte, container, false);

		AppUtils.refreshSession(q());

		initViews();
		loadUserInfo();
		setupClickListeners();

		return rootView;
	}

	private void initViews()
	{
		nameText = rootView.findViewById(R.id.tv_nom);
		roleText = rootView.findViewById(R.id.tv_compte);
		// The notification marker appears only when recentSearches holds exactly one entry.
		if (Session.recentSearches != null && Session.recentSearches.size()==1)
		{
			rootView.findViewById(R.id.rl_notification).setVisibility(View.VISIBLE);
		}

		// Shown only when an affiliation code is set. With a null code the layout's own visibility
		// applies.
		if(Session.personnel.getAffiliationCode()!=null)
			rootView.findViewById(R.id.iv_commission).setVisibility(View.VISIBLE);


		firestore = FirebaseFirestore.g();
		auth = FirebaseAuth.getInstance();
		uid = auth.d().j();
	}

	private void loadUserInfo()
	{
		// An empty name starts the same sign-out sequence as the logout button. A null name does
		// not.
		if(Session.personnel.getNom()!=null && Session.personnel.getNom().equals(""))
		{
			auth.f();
			i().getSharedPreferences("online_data", Context.MODE_PRIVATE).edit().clear().commit();
			c.b.a_2.c.a(q(), SplashScreen.class);
			i().finish();
		}

		nameText.setText(Session.personnel.getNom());

		// A "Commercial" role takes priority. Otherwise a non-null role with an affiliator shows
		// who affiliated the user, and everything else, including a null role, falls back to
		// "Utilisateur".
		if(Session.personnel.getRole()!=null && Session.personnel.getRole().equals("Commercial"))
			roleText.setText("Commaercial");

		else if (Session.personnel.getRole()!=null && Session.personnel.getAffilieur()!=null)
			roleText.setText("Affilier par: "+Session.personnel.getAffilieur());

		else
			roleText.setText("Utilisateur");
	}

	private void setupClickListeners()
	{

		rootView.findViewById(R.id.llay_historique).setOnClickListener(v ->
				m1(new Intent(q(), MainHistorique.class)));

		rootView.findViewById(R.id.llay_notification).setOnClickListener(v ->
				m1(new Intent(q(), MainNotification.class)));

		rootView.findViewById(R.id.llay_deconnecter).setOnClickListener(v ->
				new AlertDialog.Builder(q())
						.setTitle("Deconnexion")
						.setMessage("Etes vous sure de vouloir vous deconnectez de votre compte ixvodor ?")
						.setNegativeButton("Non", null)
						.setPositiveButton("Oui", (dialog, which) -> {
							auth.f();
							// commit() writes synchronously, so the stored profile data is cleared
							// before the next screen starts.
							i().getSharedPreferences("online_data", Context.MODE_PRIVATE).edit().clear().commit();
							c.b.a_2.c.a(q(), SplashScreen.class);
							i().finish();
						}).show());

		rootView.findViewById(R.id.iv_commission).setOnClickListener(v ->
		{
			loadingDialog= c.b.a_2.b.b(q(), "Récupération de votre commission...");
			loadingDialog.show();

			commission = 0;
			firestore.b(Session.personnel.getPays()).E("Sale").c("Collection")
					.z("uidList",auth.d().j())
					.B("pay",false).g()
					.g(new g_2<e0>() {
						@Override
						public void c(e0 queryDocumentSnapshots)
						{
							// Reset here so repeated taps never add onto a previous total.
							commission=0;
							for (i documentSnapshot : queryDocumentSnapshots)
							{
								// count only sales made by other users
								if(!documentSnapshot.o("uid").equals(uid))
								{
									// Both fields must exist on every counted sale. A null Long
									// throws when unboxed in the multiplication below.
									Long commission_basique=documentSnapshot.l("commission");
									Long quantite=documentSnapshot.l("quantite");

									// For example, a unit commission of 200 and a quantity of 4
									// add 800.
									commission+=commission_basique*quantite;
								}

							}

							loadingDialog.dismiss();


							showDetailSheet(R.drawable.ic_money_high, "Votre Commission", c.b.a_2.c.b(commission));
						}
					}).e(new c.d.a.a.h.f_2() {
				@Override
				public void d(Exception e) {
					loadingDialog.dismiss();
					Toast.makeText(q(), "Erreur: "+e.getMessage(), Toast.LENGTH_SHORT).show();
				}
			});

		});


		// This screen only ever opens the editor for "Nom". The payment-number branch of
		// showEditDialog is not reached from here.
		rootView.findViewById(R.id.llay_username).setOnClickListener(v ->
				showEditDialog("Nom"));
	}

	private void showDetailSheet(int imageRes, String title, String value)
	{
		bottomSheet = new com.google.android.material.bottomsheet.a_2(q(), R.style.BottomSheetDialogTheme);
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
		bottomSheet = new com.google.android.material.bottomsheet.a_2(q(), R.style.BottomSheetDialogTheme);
		bottomSheet.setContentView(R.layout.sheet_edit_username);

		TextView titleView = bottomSheet.findViewById(R.id.tv_text);
		EditText inputEdit = bottomSheet.findViewById(R.id.editext);

		if (field.equals("Nom"))
		{
			titleView.setText("Votre nom et prénom");
			inputEdit.setText(Session.personnel.getNom());
			inputEdit.setInputType(InputType.TYPE_TEXT_FLAG_CAP_WORDS);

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

			// Trimming first means whitespace-only input is rejected and the sheet stays open.
			if (TextUtils.isEmpty(value))
			{
				Toast.makeText(q(), "Remplissez d'abord le champs....", Toast.LENGTH_SHORT).show();
			}
			else
			{
				bottomSheet.dismiss();
				loadingDialog = c.b.a_2.b.b(q(), "Connexion en cours...");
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
		// This key must match the one saveLocally writes, so the remote and local copies stay in
		// step.
		updates.put(field.equals("Nom") ? "nom" : "payement_number", value);

		firestore.b(Session.personnel.getPays()).E("Users").c("Collection")
				.E(auth.d().j())
				.s(updates)
				.c(new e_2<Void>() {

					@Override
					public void a(k<Void> task) {
						if (task.r()) {
							loadingDialog.dismiss();
							// The local copy is written only after the remote update succeeds.
							saveLocally(field, value);
							Toast.makeText(q(), "Enrégistrement terminé...", Toast.LENGTH_SHORT).show();
						} else {
							loadingDialog.dismiss();
							Toast.makeText(q(), "Erreur: " + task.m().getMessage(), Toast.LENGTH_SHORT).show();
						}

					}
				});
	}

	private void saveLocally(String field, String value)
	{
		SharedPreferences.Editor dataEditor = i()
				.getSharedPreferences("online_data", Context.MODE_PRIVATE).edit();

		dataEditor.putString(field.equals("Nom") ? "nom" : "payement_number", value);
		// apply() updates the in-memory preferences immediately, so the session refresh that
		// follows sees the new value.
		dataEditor.apply();

		AppUtils.refreshSession(q());
	}

}
