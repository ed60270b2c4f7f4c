/*
 * Shows the signed-in user's ten most recent sales from Firestore in a live list, with an
 * empty-state panel and a back button. onCreate loads the personnel data into Session, then
 * initViews captures the Firebase handles and the current uid. loadSales then builds the query,
 * runs a one-time empty check and attaches a FirestoreRecyclerAdapter that keeps listening until
 * onDestroy. Each bound row picks which sections to show from Session.personnel's role and
 * affiliation code, the sale's pay flag and whether the sale's uid is the current user. Tapping a
 * row expands or collapses its detail panel.
 */
package com.ixvodor;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import androidx.transition.ChangeBounds;
import androidx.transition.Fade;
import androidx.transition.TransitionManager;
import common.helpers.Helpers;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

import com.ixvodor.holder.OrderViewHolder;
import com.ixvodor.model.Vente;
import com.ixvodor.util.AppUtils;
import com.ixvodor.util.Session;
import com.firebase.ui.firestore.FirestoreRecyclerAdapter;
import com.firebase.ui.firestore.FirestoreRecyclerOptions;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.Query;
import com.google.firebase.firestore.QuerySnapshot;

public class MainHistorique extends AppCompatActivity {

    private RecyclerView recyclerVente;
    private FirebaseFirestore firestore;
    private FirebaseAuth firebaseAuth;
    /**
     * Uid of the signed-in user, taken once in initViews; onBindViewHolder compares each sale's
     * uid with it to tell the user's own sales from the others.
     */
    private String currentUid;
    /**
     * Created in loadSales; startListening there and stopListening in onDestroy tie its live query
     * to the activity's life.
     */
    private FirestoreRecyclerAdapter<Vente,OrderViewHolder> adapter;

    /**
     * getCurrentUser() must be non-null when this runs, since its uid is read without a check.
     */
    private void initViews(){
        recyclerVente = (RecyclerView) findViewById(R.id.recycler_vente);
        firebaseAuth = FirebaseAuth.getInstance();
        firestore = FirebaseFirestore.getInstance();
        currentUid = firebaseAuth.getCurrentUser().getUid();
    }

    private void setBackButtonListener(){
        findViewById(R.id.iv_backButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
    }

    /**
     * Query path: the collection named by Session.personnel.getPays(), then document Sale, then
     * subcollection Collection. It keeps only sales whose uidList array holds the current uid,
     * puts the newest timestamp first and returns at most ten.
     */
    public void loadSales(){
        Query ventesRef = firestore.collection(Session.personnel.getPays())
                .document("Sale")
                .collection("Collection")
                .whereArrayContains("uidList",firebaseAuth.getCurrentUser().getUid())
                .orderBy("timestamp", Query.Direction.DESCENDING)
                .limit(10);

        // The empty check is a separate one-time read, while the adapter below listens live; the
        // first bound row hides the same empty panel again.
        checkEmptyState(ventesRef);
        FirestoreRecyclerOptions.Builder<Vente> options = new FirestoreRecyclerOptions.Builder<>();
        options.setQuery(ventesRef,Vente.class);
        adapter = new FirestoreRecyclerAdapter<Vente, OrderViewHolder>(options.build()) {
            @Override
            protected void onBindViewHolder(@NonNull final OrderViewHolder holder, int position, @NonNull Vente vente) {
                holder.nomText.setText(vente.getNom());

                // With the Commercial role, the payment number, seller and commission are filled
                // in up front. The option views and state icon show only while the sale is unpaid.
                // A null pay counts as unpaid and is tested first, so the cast never unboxes null.
                if(Session.personnel.getRole().equals("Commercial")){
                    holder.commercialNumberText.setText(vente.getPayement_number());
                    holder.commercialText.setText(vente.getCommercial());
                    // Commission is per unit, so it is multiplied by the quantity: a commission of
                    // 500 on a quantity of 3 shows formatPrice(1500).
                    holder.commissionText.setText(Helpers.tools.formatPrice(vente.getCommission() * vente.getQuantite()));

                    if (vente.getPay() == null || (boolean) vente.getPay() == false){
                        holder.optionLayout.setVisibility(View.VISIBLE);
                        holder.optionLayout2.setVisibility(View.VISIBLE);
                        holder.stateIcon.setVisibility(View.VISIBLE);

                    }else{
                        holder.stateIcon.setVisibility(View.GONE);
                        holder.optionLayout.setVisibility(View.GONE);
                        holder.optionLayout2.setVisibility(View.GONE);
                    }
                }else{
                    // Other roles get the same paid/unpaid visibility only when an affiliation
                    // code is set; without one, these three views keep the visibility they already
                    // had.
                    if(Session.personnel.getAffiliationCode() != null){
                        if (vente.getPay() == null || (boolean) vente.getPay()== false){
                            holder.optionLayout.setVisibility(View.VISIBLE);
                            holder.optionLayout2.setVisibility(View.VISIBLE);
                            holder.stateIcon.setVisibility(View.VISIBLE);

                        }else{
                            holder.stateIcon.setVisibility(View.GONE);
                            holder.optionLayout.setVisibility(View.GONE);
                            holder.optionLayout2.setVisibility(View.GONE);
                        }
                    }
                }


                holder.dateText.setText(Helpers.dates.formatDate(vente.getDate()));


                // Total is unit price times quantity; for example, a price of 2000 and a quantity
                // of 2 show formatPrice(4000).
                holder.stateText.setText("Total: "+Helpers.tools.formatPrice(vente.getPrix() * vente.getQuantite()));
                holder.quantityText.setText("Quantité: "+String.valueOf(vente.getQuantite()));
                // A recycled row may still hide these sections for its earlier sale, so each bind
                // shows them first and the blocks below hide what this sale lacks.
                holder.commercialLayout.setVisibility(View.VISIBLE);
                holder.commissionLayout.setVisibility(View.VISIBLE);
                holder.paymentLayout.setVisibility(View.VISIBLE);
                // A sale with no commercial falls back to the current person's name and hides the
                // commission section.
                if(vente.getCommercial() != null){
                    holder.commercialText.setText(vente.getCommercial());
                    holder.commissionText.setText(Helpers.tools.formatPrice(vente.getCommission() * vente.getQuantite()));
                }else{
                    holder.commercialText.setText(Session.personnel.getNom());
                    holder.commissionLayout.setVisibility(View.GONE);
                }


                // A sale with no payment number hides the payment section instead of showing an
                // empty value.
                if(vente.getPayement_number() != null)
                    holder.commercialNumberText.setText(vente.getPayement_number());
                else{
                    holder.paymentLayout.setVisibility(View.GONE);
                }




                // The query only returns sales whose uidList holds the current uid, so a uid
                // mismatch means the user is listed on someone else's sale. That row gets the
                // commission message and the second expand panel instead.
                if(vente.getUid().equals(currentUid)){
                    // For a non-Commercial owner, the row says Vous and hides the seller,
                    // commission, option and state sections. This overrides the visibility chosen
                    // earlier in this bind.
                    if(!Session.personnel.getRole().equals("Commercial")){
                        holder.clientText.setText("Vous");
                        holder.commercialLayout.setVisibility(View.GONE);
                        holder.commissionLayout.setVisibility(View.GONE);
                        holder.optionLayout.setVisibility(View.GONE);
                        holder.optionLayout2.setVisibility(View.GONE);
                        holder.stateIcon.setVisibility(View.GONE);
                    }else{
                        holder.clientText.setText(vente.getClient());
                    }

                    // Each bind installs a fresh listener, so a recycled holder toggles the panel
                    // of the sale it now shows. The arrow icon turns to 180 when the panel opens
                    // and back to 360 when it closes.
                    holder.clickLayout.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            if(holder.expandLayout.getVisibility() == View.GONE){
                                TransitionManager.beginDelayedTransition(holder.rootCard,new ChangeBounds());
                                holder.expandLayout.setVisibility(View.VISIBLE);
                                holder.iconView.setRotation(180);
                            }else{
                                TransitionManager.beginDelayedTransition(holder.rootCard,new Fade());
                                holder.expandLayout.setVisibility(View.GONE);
                                holder.iconView.setRotation(360);
                            }
                        }
                    });

                }else{
                    // The message combines the client, the product name, the formatted date and
                    // quantity times commission into the text shown in expandLayout2.
                    String message = "Vous avez affilier un utilisateur ("+vente.getClient()+") qui a fait un achat du produit "+vente.getNom()+" le "+Helpers.dates.formatDate(vente.getDate())+". Vous venez de gagner une commission de:\n\n"+Helpers.tools.formatPrice(vente.getQuantite() * vente.getCommission())+"\n\n";

                    holder.textText.setText(message);
                    holder.clickLayout.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            if(holder.expandLayout2.getVisibility() == View.GONE){
                                TransitionManager.beginDelayedTransition(holder.rootCard,new ChangeBounds());
                                holder.expandLayout2.setVisibility(View.VISIBLE);
                                holder.iconView.setRotation(180);
                            }else{
                                TransitionManager.beginDelayedTransition(holder.rootCard,new Fade());
                                holder.expandLayout2.setVisibility(View.GONE);
                                holder.iconView.setRotation(360);
                            }
                        }
                    });
                }

                // Any bound row proves the list is not empty, so the panel that checkEmptyState
                // may have shown is hidden again.
                findViewById(R.id.llay_empty).setVisibility(View.GONE);
            }

            @NonNull
            @Override
            public OrderViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
                // attachToRoot is false because RecyclerView adds the row view to the parent
                // itself.
                View view = getLayoutInflater().inflate(R.layout.ligne_vente,parent,false);
                return new OrderViewHolder(view);
            }
        };

        recyclerVente.setHasFixedSize(false);
        recyclerVente.setLayoutManager(new LinearLayoutManager(this));
        adapter.notifyDataSetChanged();
        recyclerVente.setAdapter(adapter);
        // Listening starts only after the adapter is attached and continues until onDestroy calls
        // stopListening.
        adapter.startListening();
    }


    /**
     * Reads the query once with a limit of one. A successful empty result shows the empty panel,
     * and a failure shows a toast with the exception message. A non-empty result changes nothing
     * here.
     */
    public void checkEmptyState(Query colRef){
        colRef.limit(1).get().addOnCompleteListener(new OnCompleteListener<QuerySnapshot>() {
            @Override
            public void onComplete(@NonNull Task<QuerySnapshot> task) {
                if (task.isSuccessful()) {
                    if(task.getResult().size() == 0){
                        findViewById(R.id.llay_empty).setVisibility(View.VISIBLE);
                    }
                } else {
                    Toast.makeText(MainHistorique.this, "Erreur: " + task.getException().getMessage(), Toast.LENGTH_SHORT).show();
                }
            }
        });
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main_historique);


        // Session.personnel must be loaded before loadSales, which reads its getPays() and
        // getRole() values.
        AppUtils.loadPersonnelFromPrefs(this);
        initViews();
        setBackButtonListener();
        loadSales();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        adapter.stopListening();
    }

}
