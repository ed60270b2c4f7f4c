package com.ixvodor;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import c.a.a.c_2;
import c.b.a_2;
import c.d.a.a.h.g_2;

import com.ixvodor.holder.DetailViewHolder;
import com.ixvodor.model.Commande;
import com.ixvodor.util.Session;
import com.firebase.ui.firestore.FirestoreRecyclerAdapter;
import com.firebase.ui.firestore.FirestoreRecyclerOptions;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.EventListener;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.FirebaseFirestoreException;
import com.google.firebase.firestore.Query;
import com.google.firebase.firestore.QuerySnapshot;

import java.util.Calendar;
import java.util.HashMap;

/**
 * Screen listing the signed-in user's orders and letting them edit, cancel or track each one. It
 * is also the date listener for showDatePicker, so a picked date lands in onDateSet.
 */
public class MainCommande extends b.j.a.d_2 implements DatePickerDialog.OnDateSetListener {

    private View rootView;
    private RecyclerView recyclerView,multiRecyclerView;
    private FirebaseAuth auth;
    private FirebaseFirestore firestore;
    /**
     * Shared by cancel and save. It must be assigned and shown before cancelOrder or saveOrder
     * runs, because their callbacks dismiss it.
     */
    AlertDialog loadingDialog;
    /**
     * Edit-dialog state shared across its click listeners and the date and time pickers.
     * showEditDialog reseeds these fields each time it opens, so only one edit dialog should be
     * open at a time.
     */
    private Integer quantite;
    private String heure,date,clientName,clientNumber,lieux;
    /**
     * Points at the date label of the edit dialog opened most recently. The time picker writes its
     * result there.
     */
    private TextView dateView;

    /**
     * Caller must show loadingDialog first. It is dismissed only in this callback.
     */
    final void cancelOrder(String id) {
        firestore.b(Session.personnel.getPays())
                .E("Commande")
                .c("Collection")
                .E(id)
                .d()
                .g(new g_2<Void>() {
                    @Override
                    public void c(Void aVoid) {
                        loadingDialog.dismiss();
                        Toast.makeText(q(),"Commande annulée...",Toast.LENGTH_SHORT).show();
                    }
                });
    }

    /**
     * Shows the empty panel only when a snapshot arrives and holds no documents. The bottom
     * progress bar is hidden on every callback, including one with a null snapshot. The empty
     * panel is never hidden here; binding a row in loadCommandes does that.
     */
    private void checkEmpty(Query query) {
        query.o(1L).a(new EventListener<QuerySnapshot>() {
            @Override
            public void a(QuerySnapshot queryDocumentSnapshots, FirebaseFirestoreException e) {
                if (queryDocumentSnapshots != null) {
                    if (queryDocumentSnapshots.isEmpty()) {
                        rootView.findViewById(R.id.llay_empty).setVisibility(View.VISIBLE);
                    }
                }
                rootView.findViewById(R.id.progress_bar_bottom).setVisibility(View.GONE);
            }
        });
    }

    private void loadCommandes() {
        Query commandeQuery;
        // Role "Commercial" sees orders matched on commercial_id. Any other role, or no role, is
        // matched on uid. The null check comes first so a missing role falls to the else branch.
        if (Session.personnel.getRole() != null && Session.personnel.getRole().equals("Commercial")){
            commandeQuery = firestore.b(Session.personnel.getPays())
                    .E("Commande")
                    .c("Collection")
                    .B("commercial_id",auth.d().j())
                    .B("parent", null);
        }else {
            commandeQuery = firestore.b(Session.personnel.getPays())
                    .E("Commande")
                    .c("Collection")
                    .B("uid",auth.d().j())
                    .B("parent", null);
        }

        // Runs alongside the adapter. Whichever answers first may hide the progress bar.
        checkEmpty(commandeQuery);

        FirestoreRecyclerOptions<Commande> new_options = new FirestoreRecyclerOptions.Builder<Commande>().d(commandeQuery, Commande.class).a();

        FirestoreRecyclerAdapter<Commande, DetailViewHolder> adapter = new FirestoreRecyclerAdapter<Commande, DetailViewHolder>(new_options) {
            @Override
            protected void K(@NonNull DetailViewHolder holder, int position, @NonNull final Commande commande) {

                // A row with a nom is a single order. A row without one is treated as a basket: it
                // has no arrow, and tapping it opens its child orders.
                if (commande.getNom() != null) {
                    bindCommande(holder,commande);
                }else {
                    holder.ivArrow.setVisibility(View.GONE);
                    bindPanier(holder,commande);
                }

                // Any bound row proves the list is non-empty, so both placeholders are cleared.
                rootView.findViewById(R.id.progress_bar_bottom).setVisibility(View.GONE);
                rootView.findViewById(R.id.llay_empty).setVisibility(View.GONE);
            }
            @NonNull
            @Override
            public DetailViewHolder B(@NonNull ViewGroup parent, int viewType) {
                View view = MainCommande.this.w().inflate(R.layout.ligne_commande, parent, false);
                return new DetailViewHolder(view);
            }
        };

        recyclerView.setHasFixedSize(false);
        recyclerView.setLayoutManager(new LinearLayoutManager(q()));
        adapter.q();
        recyclerView.setAdapter(adapter);
        adapter.startListening();
    }

    private void setupMultiList(final View dialogView, Commande commande) {
        // Children of a basket are the orders whose parent equals the basket's id.
        Query query = firestore.b(Session.personnel.getPays())
                .E("Commande")
                .c("Collection")
                .B("parent",commande.getId());

        FirestoreRecyclerOptions<Commande> new_option = new FirestoreRecyclerOptions.Builder<Commande>()
                .d(query,Commande.class)
                .a();

        FirestoreRecyclerAdapter<Commande,DetailViewHolder> recyclerAdapter = new FirestoreRecyclerAdapter<Commande,DetailViewHolder>(new_option) {
            @Override
            protected void K(@NonNull DetailViewHolder holder, int position, @NonNull final Commande commande) {
                bindCommande(holder,commande);
                // The dialog spinner is hidden on the first bound child. A basket with no children
                // keeps it visible.
                dialogView.findViewById(R.id.progress_bar).setVisibility(View.GONE);

            }

            @NonNull
            @Override
            public DetailViewHolder B(@NonNull ViewGroup parent, int viewType) {
                View view = MainCommande.this.w().inflate(R.layout.ligne_commande,parent,false);
                return new DetailViewHolder(view);
            }
        };

        multiRecyclerView.setHasFixedSize(false);
        multiRecyclerView.setLayoutManager(new LinearLayoutManager(q()));
        multiRecyclerView.setAdapter(recyclerAdapter);
        multiRecyclerView.setAdapter(recyclerAdapter);
        recyclerAdapter.startListening();
    }

    private void initViews() {
        recyclerView = rootView.findViewById(R.id.recyclerView);
        auth = FirebaseAuth.getInstance();
        // Must run before loadCommandes, which reads auth and firestore.
        firestore = FirebaseFirestore.g();
    }

    private void showEditDialog(final Commande commande) {
        androidx.appcompat.app.AlertDialog.Builder new_dialogeAlert = new androidx.appcompat.app.AlertDialog.Builder(q(),R.style.AppTheme_NoActionBar);
        View new_MainView = LayoutInflater.from(q()).inflate(R.layout.dialog_commande,null);

        final EditText etLieux = new_MainView.findViewById(R.id.et_lieuxLivraison);
        final EditText etNumber = new_MainView.findViewById(R.id.et_phone);
        final EditText etClient = new_MainView.findViewById(R.id.et_client);
        ImageView ivPlus = new_MainView.findViewById(R.id.iv_plus);
        ImageView ivMoins = new_MainView.findViewById(R.id.iv_mois);
        final TextView tvQte = new_MainView.findViewById(R.id.tv_quantite);
        dateView = new_MainView.findViewById(R.id.tv_dateLivraison);
        CardView cvButton = new_MainView.findViewById(R.id.cv_enregistrer);

        new_dialogeAlert.l(new_MainView);

        final androidx.appcompat.app.AlertDialog new_dialog = new_dialogeAlert.a();

        //Initialiser les widgets...
        etClient.setText(commande.getClient());
        quantite = commande.getQuantite();
        date = commande.getDate();
        heure = commande.getHeure();
        clientNumber = commande.getClient_number();
        tvQte.setText(quantite + "");
        dateView.setText(a_2.a.e(date) + ": " + commande.getHeure());
        etLieux.setText(commande.getLieux());
        etNumber.setText(commande.getClient_number());

        //New gestionnaire...
        new_MainView.findViewById(R.id.iv_backButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new_dialog.dismiss();
            }
        });

        // The minus button only decrements from values above 1, so it can never take the quantity
        // below 1.
        ivMoins.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (quantite > 1){
                    quantite--;
                    tvQte.setText(quantite+"");
                }else {
                    Toast.makeText(q(),"La quantite ne peut être inférieur à 1",Toast.LENGTH_SHORT).show();
                }
            }
        });

        ivPlus.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // There is no upper bound on the quantity.
                quantite++;
                tvQte.setText(quantite+"");
            }
        });

        dateView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDatePicker();
            }
        });

        cvButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                lieux = etLieux.getText().toString().trim();
                clientNumber = etNumber.getText().toString().trim();
                clientName = etClient.getText().toString().trim();

                // Buttons cannot reach 0, but a stored quantity of 0 would still be caught here.
                // Checks run in order: the first failure shows a toast and leaves the dialog open.
                if (quantite == 0){
                    Toast.makeText(q(),"La quantite dois être supérieur à 0...",Toast.LENGTH_LONG).show();

                }else if (TextUtils.isEmpty(clientName)){
                    Toast.makeText(q(),"Veuillez taper le nom du client...",Toast.LENGTH_LONG).show();

                }else if (date == null || heure == null){
                    Toast.makeText(q(),"Veuillez taper la date et l'heure de livraison...",Toast.LENGTH_LONG).show();

                }else if (TextUtils.isEmpty(lieux)){
                    Toast.makeText(q(),"Veuillez taper le lieux de livraison",Toast.LENGTH_LONG).show();

                }else if (TextUtils.isEmpty(clientNumber)){
                    Toast.makeText(q(),"Veuillez taper votre numéro de téléphone...",Toast.LENGTH_LONG).show();

                }else {
                    // Dismissed before the write. saveOrder dismisses it again on success, which
                    // has no further effect on a dismissed dialog.
                    new_dialog.dismiss();
                    loadingDialog = a_2.b.b(q(),"Enrégistrement en cours...");
                    loadingDialog.show();
                    saveOrder(new_dialog,commande.getId());
                }
            }
        });

        new_dialog.setCanceledOnTouchOutside(false);
        new_dialog.show();
    }

    private void showMultiSheet(Commande commande) {
        androidx.appcompat.app.AlertDialog.Builder alertDialog = new androidx.appcompat.app.AlertDialog.Builder(q(),R.style.AppTheme_NoActionBar);
        View sheetView = w().inflate(R.layout.sheet_commande_multi,null);

        alertDialog.l(sheetView);
        final androidx.appcompat.app.AlertDialog dialog = alertDialog.a();

        //Initialiser les widgets...
        multiRecyclerView = sheetView.findViewById(R.id.recyclerViewMulti);
        TextView tvTotal = sheetView.findViewById(R.id.tv_total);

        //Nouveau gestionnaire...
        sheetView.findViewById(R.id.iv_backButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        setupMultiList(sheetView,commande);

        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }

    private void showTranches(final Commande commande) {
        androidx.appcompat.app.AlertDialog.Builder alertDialog = new androidx.appcompat.app.AlertDialog.Builder(q());

        View inflatedView = w().inflate(R.layout.dialog_tranche,null);
        alertDialog.l(inflatedView);

        final androidx.appcompat.app.AlertDialog trancheDialog = alertDialog.a();

        //Initialisation des widgets...
        TextView tvText1 = inflatedView.findViewById(R.id.tv_text1);
        TextView tvText2 = inflatedView.findViewById(R.id.tv_text2);
        TextView tvText3 = inflatedView.findViewById(R.id.tv_text3);

        //Nouveau gestionnaire...
        inflatedView.findViewById(R.id.iv_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
               trancheDialog.dismiss();
            }
        });

        tvText1.setText("Tranche 1: "+ a_2.c.b(commande.getTranche1()));
        tvText2.setText("Tranche 2: "+ a_2.c.b(commande.getTranche2()));
        tvText3.setText("Tranche 3: "+ a_2.c.b(commande.getTranche3()));

        // A tranche counts as paid when its _pay value is non-null. It is then shown white on
        // green.
        if (commande.getTranche1_pay() != null) {
            tvText1.setBackgroundColor(D().getColor(R.color.myGreen));
            tvText1.setTextColor(D().getColor(R.color.myWhite));
        }
        if (commande.getTranche2_pay() != null) {
            tvText2.setBackgroundColor(D().getColor(R.color.myGreen));
            tvText2.setTextColor(D().getColor(R.color.myWhite));
        }
        if (commande.getTranche3_pay() != null) {
            tvText3.setBackgroundColor(D().getColor(R.color.myGreen));
            tvText3.setTextColor(D().getColor(R.color.myWhite));
        }

        trancheDialog.setCanceledOnTouchOutside(false);
        trancheDialog.show();
    }

    private void bindPanier(DetailViewHolder holder,final Commande commande) {
        holder.tvNom.setText("Panier");
        holder.layoutHeader.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showMultiSheet(commande);
            }
        });
    }

    private void bindCommande(@NonNull final DetailViewHolder holder, final Commande commande) {
        holder.tvNom.setText(commande.getNom());
        holder.tvDate.setText(a_2.a.e(commande.getDate()) + " à " + commande.getHeure());
        holder.tvLieux.setText(commande.getLieux());
        holder.tvQuantite.setText("Quantité: (" + commande.getQuantite() + ")");
        // The product is computed in int before becoming a Long, so it only holds while quantity ×
        // price fits in an int. For example, 3 × 1500 gives 4500. Both getters must be non-null.
        holder.tvTotal.setText("Total: " + a_2.c.b(Long.valueOf(commande.getQuantite().intValue() * commande.getPrix().intValue())));

        // null means no delivery yet, so the icon is hidden. Progress2 shows yellow, Success
        // green, Lose red.
        if (commande.getDelivery() == null) {
            holder.ivDelivery.setVisibility(View.GONE);

        }else {
            if (commande.getDelivery().equals("Progress2")) {
                holder.ivDelivery.setVisibility(View.VISIBLE);
                holder.ivDelivery.setColorFilter(b.g.e.a_2.d(q(), R.color.myYellow));

            }else if (commande.getDelivery().equals("Success")) {
                holder.ivDelivery.setVisibility(View.VISIBLE);
                holder.ivDelivery.setColorFilter(b.g.e.a_2.d(q(), R.color.myGreen));

            }else if (commande.getDelivery().equals("Lose")) {
                holder.ivDelivery.setVisibility(View.VISIBLE);
                holder.ivDelivery.setColorFilter(b.g.e.a_2.d(q(), R.color.myRed));
            }
        }

        holder.btnEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Editing and cancelling are allowed only before delivery starts or after it
                // failed ("Lose"). In any other state the rider is on the way.
                if (commande.getDelivery() == null || commande.getDelivery().equals("Lose")) {
                    // Open details are collapsed before the edit dialog appears.
                    if (holder.layoutDetails.getVisibility() == View.VISIBLE) {
                        b.q.p.a(holder.layoutRoot, new b.q.b_2());
                        holder.layoutDetails.setVisibility(View.GONE);
                    }

                    showEditDialog(commande);
                }else {
                    a_2.b.c(q(),v,"Le livreur est en route...");
                }
            }
        });

        holder.btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (commande.getDelivery() == null || commande.getDelivery().equals("Lose")) {
                    androidx.appcompat.app.AlertDialog.Builder dialogALert = new androidx.appcompat.app.AlertDialog.Builder(q());

                    dialogALert.g("Etes vous sur de vouloir annuler cette commande ?");
                    dialogALert.h("Non",null);
                    dialogALert.j("Annuler", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            loadingDialog = a_2.b.b(q(),"Connexion en cours...");
                            loadingDialog.show();
                            cancelOrder(commande.getId());
                        }
                    });
                    dialogALert.m();
                }else {
                    a_2.b.c(q(),v,"Le livreur est en route...");
                }
            }
        });

        // The tranche icon is tinted and clickable only when a first tranche exists.
        if (commande.getTranche1() != null) {
            holder.ivTranche.setColorFilter(b.g.e.a_2.d(q(), R.color.myRed));
            holder.ivTranche.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showTranches(commande);
                }
            });
        }

        holder.layoutHeader.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Toggles the details. The image is requested only when expanding. A rotation of
                // 180 points the arrow up; 360 looks the same as 0.
                if (holder.layoutDetails.getVisibility() == View.GONE) {
                    b.q.p.a(holder.layoutRoot, new b.q.c_2());
                    holder.layoutDetails.setVisibility(View.VISIBLE);
                    holder.ivArrow.setRotation(180);

                    c_2.t(q()).r(commande.getImage()).n(holder.ivImage);
                }else {
                    b.q.p.a(holder.layoutRoot, new b.q.d_2());
                    holder.layoutDetails.setVisibility(View.GONE);
                    holder.ivArrow.setRotation(360);
                }
            }
        });

        holder.btnTrack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tracking is available only while the delivery is "Progress2". The rider's id is
                // passed as livreur_id.
                if (commande.getDelivery() != null && commande.getDelivery().equals("Progress2")) {
                    Intent intent = new Intent(q(), MainCommandeTraking.class);
                    intent.putExtra("livreur_id", commande.getLivreur_id());
                    m1(intent);

                } else {
                    Toast.makeText(q(), "Votre livraison n'a pas encore démarrée...",Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    private void init() {
    }

    private void showDatePicker() {
        // Opens on today's date. The result goes to onDateSet on this fragment.
        DatePickerDialog datePickerDialog = new DatePickerDialog(q(),this,Calendar.getInstance().get(Calendar.YEAR),
                Calendar.getInstance().get(Calendar.MONTH),Calendar.getInstance().get(Calendar.DAY_OF_MONTH));
        datePickerDialog.show();
    }

    private void showTimePicker() {
        // 24-hour picker starting at 12:00. The time is stored unpadded, so 9:05 becomes "9h5min".
        TimePickerDialog timePickerDialog = new TimePickerDialog(q(), new TimePickerDialog.OnTimeSetListener() {
            @Override
            public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                String heureLiv = hourOfDay + "h" + minute + "min";
                heure = heureLiv;

                // Relies on date having been set just before by onDateSet.
                dateView.setText(a_2.a.e(date) + ": " + heureLiv);
            }
        },12,0,true);
        timePickerDialog.show();
    }

    private void saveOrder(final androidx.appcompat.app.AlertDialog dialog, String id) {
        HashMap<String , Object> data = new HashMap<>();
        data.put("quantite",quantite);
        data.put("client",clientName);
        data.put("client_number",clientNumber);
        data.put("date",date);
        data.put("heure",heure);
        data.put("lieux",lieux);

        firestore.b(Session.personnel.getPays())
                .E("Commande")
                .c("Collection")
                .E(id)
                .s(data)
                .g(new g_2<Void>() {
                    @Override
                    public void c(Void aVoid) {
                        // Closes both the edit dialog and the loading dialog shown by the save
                        // button.
                        dialog.dismiss();
                        loadingDialog.dismiss();
                        Toast.makeText(q(),"Enrégistrement terminée...",Toast.LENGTH_SHORT).show();
                    }
                });
    }

    @Override
    public View h0(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.main_commande, container, false);

        // Views and Firebase handles must exist before loadCommandes builds its query.
        initViews();
        init();
        loadCommandes();

        return rootView;
    }

    @Override
    public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
        String mounth;
        if (month == 0){
            mounth = "Janvier";
        }else if (month == 1){
            mounth = "Février";
        }else if (month == 2){
            mounth = "Mars";
        }else if (month == 3){
            mounth = "Avril";
        }else if (month == 4){
            mounth = "Mai";
        }else if (month == 5){
            mounth = "Juin";
        }else if (month == 6){
            mounth = "Juillet";
        }else if (month == 7){
            mounth = "Août";
        }else if (month == 8){
            mounth = "Septembre";
        }else if (month == 9){
            mounth = "Octobre";
        }else if (month == 10){
            mounth = "Novembre";
        }else if (month == 11){
            mounth = "Decembre";
        }else {
            mounth = "";
        }
        // Stored 1-based and unpadded: month 2, day 7 gives "-3-7" after the year.
        date = year+"-"+(month+1)+"-"+dayOfMonth;
        String fullDate = dayOfMonth+" "+mounth+" "+ year;

        // Opening the time picker here keeps heure in step with the newly chosen date.
        showTimePicker();
    }
}
