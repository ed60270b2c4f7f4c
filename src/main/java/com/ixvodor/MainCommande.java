/*
 * Shows the signed-in user's orders as a live Firestore list and lets the user edit, cancel or
 * follow each order. All documents sit under the path
 * <Session.personnel.getPays()>/Commande/Collection, and only top-level documents (field parent
 * equal to null) fill the main list. A row whose document has a name is bound as a single order. A
 * row without one is a "Panier" basket that opens a sheet listing its child documents. Editing
 * keeps its working values in fragment fields: the date picker fills date, which then opens the
 * time picker that fills heure, and saveOrder writes them back. The shared loadingDialog must be
 * shown before saveOrder or cancelOrder runs, because only their callbacks dismiss it.
 */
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

import com.bumptech.glide.Glide;
import common.helpers.Helpers;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;

import com.ixvodor.holder.DetailViewHolder;
import com.ixvodor.model.Commande;
import com.ixvodor.util.Session;
import com.firebase.ui.firestore.FirestoreRecyclerAdapter;
import com.firebase.ui.firestore.FirestoreRecyclerOptions;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.EventListener;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.FirebaseFirestoreException;
import com.google.firebase.firestore.ListenerRegistration;
import com.google.firebase.firestore.Query;
import com.google.firebase.firestore.QuerySnapshot;

import java.util.Calendar;
import java.util.HashMap;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.transition.AutoTransition;
import androidx.transition.ChangeBounds;
import androidx.transition.Fade;
import androidx.transition.TransitionManager;

public class MainCommande extends Fragment implements DatePickerDialog.OnDateSetListener {

    /**
     * Inflated in onCreateView; every list callback looks up the empty-state layout and the bottom
     * progress bar through it.
     */
    private View rootView;
    /**
     * recyclerView holds the top-level orders; multiRecyclerView is reassigned each time a basket
     * sheet opens and holds that basket's children.
     */
    private RecyclerView recyclerView,multiRecyclerView;
    private FirebaseAuth auth;
    private FirebaseFirestore firestore;
    /**
     * Created in loadCommandes and stopped in onDestroyView, so loadCommandes must run before the
     * view is destroyed.
     */
    private FirestoreRecyclerAdapter<Commande, DetailViewHolder> adapter;
    private ListenerRegistration emptyListener;
    /**
     * Shared progress dialog: the cancel and save click handlers create and show it, and the
     * Firestore callbacks in cancelOrder and saveOrder dismiss it.
     */
    AlertDialog loadingDialog;
    /**
     * Working copies used by the edit dialog: showEditDialog seeds quantite, date, heure and
     * clientNumber from the order, the save button reads clientName and lieux from the inputs, and
     * saveOrder sends all six.
     */
    private Integer quantite;
    private String heure,date,clientName,clientNumber,lieux;
    /**
     * Points at the date label of the most recently opened edit dialog, so the time picker writes
     * the chosen date and time into that dialog.
     */
    private TextView dateView;

    /**
     * Caller must show loadingDialog first. It is dismissed only in these callbacks.
     */
    final void cancelOrder(String id) {
        // The document path is <pays>/Commande/Collection/<id>, the same layout used by the list
        // queries and saveOrder.
        firestore.collection(Session.personnel.getPays())
                .document("Commande")
                .collection("Collection")
                .document(id)
                .delete()
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(@NonNull Exception e) {
                        loadingDialog.dismiss();
                        Toast.makeText(getContext(),"Erreur: " + e.getMessage(),Toast.LENGTH_SHORT).show();
                    }
                })
                .addOnSuccessListener(new OnSuccessListener<Void>() {
                    @Override
                    public void onSuccess(Void aVoid) {
                        loadingDialog.dismiss();
                        Toast.makeText(getContext(),"Commande annulée...",Toast.LENGTH_SHORT).show();
                    }
                });
    }

    private void checkEmpty(Query query) {
        // limit(1) is enough to tell empty from non-empty. The listener only shows the empty
        // layout; onBindViewHolder hides it again once a row binds.
        emptyListener = query.limit(1L).addSnapshotListener(new EventListener<QuerySnapshot>() {
            @Override
            public void onEvent(QuerySnapshot queryDocumentSnapshots, FirebaseFirestoreException e) {
                // On an error the snapshot is null, so the empty layout is left as it is, but the
                // progress bar below is still hidden.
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
        // Users with role "Commercial" see the orders they handle through commercial_id. Any other
        // role, including a null role, sees the orders it placed through uid. Both queries need a
        // signed-in user, because getCurrentUser() is dereferenced.
        if (Session.personnel.getRole() != null && Session.personnel.getRole().equals("Commercial")){
            commandeQuery = firestore.collection(Session.personnel.getPays())
                    .document("Commande")
                    .collection("Collection")
                    .whereEqualTo("commercial_id",auth.getCurrentUser().getUid())
                    .whereEqualTo("parent", null);
        }else {
            commandeQuery = firestore.collection(Session.personnel.getPays())
                    .document("Commande")
                    .collection("Collection")
                    .whereEqualTo("uid",auth.getCurrentUser().getUid())
                    .whereEqualTo("parent", null);
        }

        // Registers the empty-check listener that onDestroyView removes, so this call and the
        // adapter start must stay paired with that cleanup.
        checkEmpty(commandeQuery);

        FirestoreRecyclerOptions<Commande> options = new FirestoreRecyclerOptions.Builder<Commande>().setQuery(commandeQuery, Commande.class).build();

        adapter = new FirestoreRecyclerAdapter<Commande, DetailViewHolder>(options) {
            @Override
            protected void onBindViewHolder(@NonNull DetailViewHolder holder, int position, @NonNull final Commande commande) {

                // A document with a name is treated as one order. A null name marks a basket,
                // which is shown with the "Panier" title and opens its own sheet on click.
                if (commande.getNom() != null) {
                    bindCommande(holder,commande);
                }else {
                    // Basket rows hide the expand arrow because they never expand.
                    holder.icon.setVisibility(View.GONE);
                    bindPanier(holder,commande);
                }

                // Any bound row proves the list is not empty, so both the loading bar and the
                // empty-state layout are hidden on every bind.
                rootView.findViewById(R.id.progress_bar_bottom).setVisibility(View.GONE);
                rootView.findViewById(R.id.llay_empty).setVisibility(View.GONE);
            }
            @NonNull
            @Override
            public DetailViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
                View view = MainCommande.this.getLayoutInflater().inflate(R.layout.ligne_commande, parent, false);
                return new DetailViewHolder(view);
            }
        };

        recyclerView.setHasFixedSize(false);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        adapter.notifyDataSetChanged();
        recyclerView.setAdapter(adapter);
        // The adapter only receives Firestore data after startListening. onDestroyView calls the
        // matching stopListening.
        adapter.startListening();
    }

    private void setupMultiList(final View dialogView, Commande commande) {
        // Children of a basket are the documents whose parent field equals the basket's document
        // id.
        Query query = firestore.collection(Session.personnel.getPays())
                .document("Commande")
                .collection("Collection")
                .whereEqualTo("parent",commande.getId());

        FirestoreRecyclerOptions<Commande> new_option = new FirestoreRecyclerOptions.Builder<Commande>()
                .setQuery(query,Commande.class)
                .build();

        FirestoreRecyclerAdapter<Commande,DetailViewHolder> recyclerAdapter = new FirestoreRecyclerAdapter<Commande,DetailViewHolder>(new_option) {
            @Override
            protected void onBindViewHolder(@NonNull DetailViewHolder holder, int position, @NonNull final Commande commande) {
                bindCommande(holder,commande);
                // The sheet's progress bar is hidden when the first child binds. If the basket has
                // no children, onBindViewHolder never runs and the bar stays visible.
                dialogView.findViewById(R.id.progress_bar).setVisibility(View.GONE);

            }

            @NonNull
            @Override
            public DetailViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
                View view = MainCommande.this.getLayoutInflater().inflate(R.layout.ligne_commande,parent,false);
                return new DetailViewHolder(view);
            }
        };

        multiRecyclerView.setHasFixedSize(false);
        multiRecyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        multiRecyclerView.setAdapter(recyclerAdapter);
        multiRecyclerView.setAdapter(recyclerAdapter);
        // This adapter is not stored in a field. showMultiSheet reads it back from
        // multiRecyclerView so it can stop listening when the sheet is dismissed.
        recyclerAdapter.startListening();
    }

    private void initViews() {
        recyclerView = rootView.findViewById(R.id.recyclerView);
        auth = FirebaseAuth.getInstance();
        firestore = FirebaseFirestore.getInstance();
    }

    /**
     * Opens a full-screen form seeded from the order. It validates the input before handing off to
     * saveOrder with the order's document id.
     */
    private void showEditDialog(final Commande commande) {
        androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(getContext(),R.style.AppTheme_NoActionBar);
        View new_MainView = LayoutInflater.from(getContext()).inflate(R.layout.dialog_commande,null);

        final EditText etLieux = new_MainView.findViewById(R.id.et_lieuxLivraison);
        final EditText etNumber = new_MainView.findViewById(R.id.et_phone);
        final EditText etClient = new_MainView.findViewById(R.id.et_client);
        ImageView ivPlus = new_MainView.findViewById(R.id.iv_plus);
        ImageView ivMoins = new_MainView.findViewById(R.id.iv_mois);
        final TextView tvQte = new_MainView.findViewById(R.id.tv_quantite);
        // Reassigning the shared field lets showTimePicker update the label of this dialog rather
        // than an earlier one.
        dateView = new_MainView.findViewById(R.id.tv_dateLivraison);
        CardView cvButton = new_MainView.findViewById(R.id.cv_enregistrer);

        builder.setView(new_MainView);

        final androidx.appcompat.app.AlertDialog new_dialog = builder.create();

        //Initialiser les widgets...
        etClient.setText(commande.getClient());
        // The picked values are held in fragment fields rather than locals because the date and
        // time listeners, the quantity buttons and saveOrder all read them outside this method.
        quantite = commande.getQuantite();
        date = commande.getDate();
        heure = commande.getHeure();
        clientNumber = commande.getClient_number();
        tvQte.setText(quantite + "");
        // Shown as formatted date, a colon, then the stored time, the same format onTimeSet writes
        // after a new pick.
        dateView.setText(Helpers.dates.formatDate(date) + ": " + commande.getHeure());
        etLieux.setText(commande.getLieux());
        etNumber.setText(commande.getClient_number());

        //New gestionnaire...
        new_MainView.findViewById(R.id.iv_backButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new_dialog.dismiss();
            }
        });

        ivMoins.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The minus button stops at 1. For example, at 2 a tap gives 1, and at 1 a tap
                // only shows the toast.
                if (quantite > 1){
                    quantite--;
                    tvQte.setText(quantite+"");
                }else {
                    Toast.makeText(getContext(),"La quantite ne peut être inférieur à 1",Toast.LENGTH_SHORT).show();
                }
            }
        });

        ivPlus.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The plus button has no upper bound.
                quantite++;
                tvQte.setText(quantite+"");
            }
        });

        dateView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only the date picker is opened here. onDateSet then opens the time picker, so a
                // date and a time are always picked together.
                showDatePicker();
            }
        });

        cvButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                lieux = etLieux.getText().toString().trim();
                clientNumber = etNumber.getText().toString().trim();
                clientName = etClient.getText().toString().trim();

                // Checks run in a fixed order and stop at the first failure: quantity, client
                // name, date and time, place, then phone number.
                if (quantite == 0){
                    Toast.makeText(getContext(),"La quantite dois être supérieur à 0...",Toast.LENGTH_LONG).show();

                }else if (TextUtils.isEmpty(clientName)){
                    Toast.makeText(getContext(),"Veuillez taper le nom du client...",Toast.LENGTH_LONG).show();

                }else if (date == null || heure == null){
                    Toast.makeText(getContext(),"Veuillez taper la date et l'heure de livraison...",Toast.LENGTH_LONG).show();

                }else if (TextUtils.isEmpty(lieux)){
                    Toast.makeText(getContext(),"Veuillez taper le lieux de livraison",Toast.LENGTH_LONG).show();

                }else if (TextUtils.isEmpty(clientNumber)){
                    Toast.makeText(getContext(),"Veuillez taper votre numéro de téléphone...",Toast.LENGTH_LONG).show();

                }else {
                    // The form is dismissed first and a new progress dialog is stored in
                    // loadingDialog, which saveOrder's callbacks close.
                    new_dialog.dismiss();
                    loadingDialog = Helpers.messages.createProgressDialog(getContext(),"Enrégistrement en cours...");
                    loadingDialog.show();
                    saveOrder(new_dialog,commande.getId());
                }
            }
        });

        new_dialog.setCanceledOnTouchOutside(false);
        new_dialog.show();
    }

    /**
     * Opens a full-screen sheet listing the child orders of a basket. Each child is bound like a
     * normal order row, with edit, cancel, tranches and tracking.
     */
    private void showMultiSheet(Commande commande) {
        androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(getContext(),R.style.AppTheme_NoActionBar);
        View sheetView = getLayoutInflater().inflate(R.layout.sheet_commande_multi,null);

        builder.setView(sheetView);
        final androidx.appcompat.app.AlertDialog dialog = builder.create();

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
        // The children's adapter stops listening once the sheet closes.
        final FirestoreRecyclerAdapter<?, ?> multiAdapter = (FirestoreRecyclerAdapter<?, ?>) multiRecyclerView.getAdapter();
        // Stopping on dismiss ends the children's Firestore listener. Without it, each opened
        // sheet would keep its query live.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                multiAdapter.stopListening();
            }
        });

        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }

    /**
     * Shows the three payment installments of an order. Each one paid, meaning its *_pay value is
     * non-null, is drawn with a green background and white text.
     */
    private void showTranches(final Commande commande) {
        androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(getContext());

        View inflatedView = getLayoutInflater().inflate(R.layout.dialog_tranche,null);
        builder.setView(inflatedView);

        final androidx.appcompat.app.AlertDialog trancheDialog = builder.create();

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

        tvText1.setText("Tranche 1: "+ Helpers.tools.formatPrice(commande.getTranche1()));
        tvText2.setText("Tranche 2: "+ Helpers.tools.formatPrice(commande.getTranche2()));
        tvText3.setText("Tranche 3: "+ Helpers.tools.formatPrice(commande.getTranche3()));

        if (commande.getTranche1_pay() != null) {
            tvText1.setBackgroundColor(getResources().getColor(R.color.myGreen));
            tvText1.setTextColor(getResources().getColor(R.color.myWhite));
        }
        if (commande.getTranche2_pay() != null) {
            tvText2.setBackgroundColor(getResources().getColor(R.color.myGreen));
            tvText2.setTextColor(getResources().getColor(R.color.myWhite));
        }
        if (commande.getTranche3_pay() != null) {
            tvText3.setBackgroundColor(getResources().getColor(R.color.myGreen));
            tvText3.setTextColor(getResources().getColor(R.color.myWhite));
        }

        trancheDialog.setCanceledOnTouchOutside(false);
        trancheDialog.show();
    }

    /**
     * Recycled holders may come from an order row that had a tranche listener and a red tint, so
     * both are cleared before the row is reused as a basket.
     */
    private void bindPanier(DetailViewHolder holder,final Commande commande) {
        holder.nameText.setText("Panier");
        holder.icon2.clearColorFilter();
        holder.icon2.setOnClickListener(null);
        holder.clickLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showMultiSheet(commande);
            }
        });
    }

    /**
     * Fills a row from one order and wires its buttons. It is used for top-level orders and for
     * basket children alike.
     */
    private void bindCommande(@NonNull final DetailViewHolder holder, final Commande commande) {
        holder.nameText.setText(commande.getNom());
        holder.dateText.setText(Helpers.dates.formatDate(commande.getDate()) + " à " + commande.getHeure());
        holder.placeText.setText(commande.getLieux());
        holder.quantityText.setText("Quantité: (" + commande.getQuantite() + ")");
        // The total is quantity times unit price before formatting. For example, 3 items at 1500
        // pass 4500 to formatPrice.
        holder.stateText.setText("Total: " + Helpers.tools.formatPrice(commande.getQuantite() * commande.getPrix()));

        // The state icon is hidden while there is no delivery state. "Progress2" tints it yellow,
        // "Success" green and "Lose" red.
        if (commande.getDelivery() == null) {
            holder.stateIcon.setVisibility(View.GONE);

        }else {
            if (commande.getDelivery().equals("Progress2")) {
                holder.stateIcon.setVisibility(View.VISIBLE);
                holder.stateIcon.setColorFilter(ContextCompat.getColor(getContext(), R.color.myYellow));

            }else if (commande.getDelivery().equals("Success")) {
                holder.stateIcon.setVisibility(View.VISIBLE);
                holder.stateIcon.setColorFilter(ContextCompat.getColor(getContext(), R.color.myGreen));

            }else if (commande.getDelivery().equals("Lose")) {
                holder.stateIcon.setVisibility(View.VISIBLE);
                holder.stateIcon.setColorFilter(ContextCompat.getColor(getContext(), R.color.myRed));
            }
        }

        holder.editButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Editing is allowed only before delivery starts or after a "Lose" state.
                // Otherwise a message says the courier is on the way.
                if (commande.getDelivery() == null || commande.getDelivery().equals("Lose")) {
                    // An open detail panel is collapsed with an animation before the edit dialog
                    // opens.
                    if (holder.expandLayout.getVisibility() == View.VISIBLE) {
                        TransitionManager.beginDelayedTransition(holder.rootCard, new AutoTransition());
                        holder.expandLayout.setVisibility(View.GONE);
                    }

                    showEditDialog(commande);
                }else {
                    Helpers.messages.showMessage(getContext(),v,"Le livreur est en route...");
                }
            }
        });

        holder.cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancelling follows the same delivery-state rule as editing and asks for
                // confirmation before deleting.
                if (commande.getDelivery() == null || commande.getDelivery().equals("Lose")) {
                    androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(getContext());

                    builder.setMessage("Etes vous sur de vouloir annuler cette commande ?");
                    builder.setNegativeButton("Non",null);
                    builder.setPositiveButton("Annuler", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // The progress dialog is shown before cancelOrder, as its contract
                            // requires, and is closed by that method's callbacks.
                            loadingDialog = Helpers.messages.createProgressDialog(getContext(),"Connexion en cours...");
                            loadingDialog.show();
                            cancelOrder(commande.getId());
                        }
                    });
                    builder.show();
                }else {
                    Helpers.messages.showMessage(getContext(),v,"Le livreur est en route...");
                }
            }
        });

        // The tranche icon is tinted red and clickable only when a first installment exists. The
        // else branch resets it for recycled holders.
        if (commande.getTranche1() != null) {
            holder.icon2.setColorFilter(ContextCompat.getColor(getContext(), R.color.myRed));
            holder.icon2.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showTranches(commande);
                }
            });
        } else {
            holder.icon2.clearColorFilter();
            holder.icon2.setOnClickListener(null);
        }

        holder.clickLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Toggles the detail panel. The product image is loaded with Glide only when the
                // panel opens, so collapsed rows do not fetch images.
                if (holder.expandLayout.getVisibility() == View.GONE) {
                    TransitionManager.beginDelayedTransition(holder.rootCard, new ChangeBounds());
                    holder.expandLayout.setVisibility(View.VISIBLE);
                    // The arrow flips to 180 when open and returns to 360, which looks the same as
                    // 0, when closed.
                    holder.icon.setRotation(180);

                    Glide.with(getContext()).load(commande.getImage()).into(holder.imageView);
                }else {
                    TransitionManager.beginDelayedTransition(holder.rootCard, new Fade());
                    holder.expandLayout.setVisibility(View.GONE);
                    holder.icon.setRotation(360);
                }
            }
        });

        holder.followButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Live tracking opens only while the delivery state is "Progress2", passing the
                // courier id to the tracking screen.
                if (commande.getDelivery() != null && commande.getDelivery().equals("Progress2")) {
                    Intent intent = new Intent(getContext(), MainCommandeTraking.class);
                    intent.putExtra("livreur_id", commande.getLivreur_id());
                    startActivity(intent);

                } else {
                    Toast.makeText(getContext(), "Votre livraison n'a pas encore démarrée...",Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    private void init() {
    }

    private void showDatePicker() {
        // The picker starts on today's date, and this fragment receives the result in onDateSet.
        DatePickerDialog datePickerDialog = new DatePickerDialog(getContext(),this,Calendar.getInstance().get(Calendar.YEAR),
                Calendar.getInstance().get(Calendar.MONTH),Calendar.getInstance().get(Calendar.DAY_OF_MONTH));
        datePickerDialog.show();
    }

    private void showTimePicker() {
        TimePickerDialog timePickerDialog = new TimePickerDialog(getContext(), new TimePickerDialog.OnTimeSetListener() {
            @Override
            public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                // No zero padding is applied. For example, hour 9 and minute 5 give "9h5min", and
                // this string is stored in heure as-is.
                String heureLiv = hourOfDay + "h" + minute + "min";
                heure = heureLiv;

                dateView.setText(Helpers.dates.formatDate(date) + ": " + heureLiv);
            }
        },12,0,true);
        timePickerDialog.show();
    }

    /**
     * Sends only the six edited fields with update, leaving the order's other fields untouched.
     * Firestore's update fails if the document no longer exists, which ends in the failure toast.
     */
    private void saveOrder(final androidx.appcompat.app.AlertDialog dialog, String id) {
        HashMap<String , Object> data = new HashMap<>();
        data.put("quantite",quantite);
        data.put("client",clientName);
        data.put("client_number",clientNumber);
        data.put("date",date);
        data.put("heure",heure);
        data.put("lieux",lieux);

        firestore.collection(Session.personnel.getPays())
                .document("Commande")
                .collection("Collection")
                .document(id)
                .update(data)
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(@NonNull Exception e) {
                        // Both outcomes close the edit dialog and the shared progress dialog, so
                        // the UI never stays blocked on a finished write.
                        dialog.dismiss();
                        loadingDialog.dismiss();
                        Toast.makeText(getContext(),"Erreur: " + e.getMessage(),Toast.LENGTH_SHORT).show();
                    }
                })
                .addOnSuccessListener(new OnSuccessListener<Void>() {
                    @Override
                    public void onSuccess(Void aVoid) {
                        dialog.dismiss();
                        loadingDialog.dismiss();
                        Toast.makeText(getContext(),"Enrégistrement terminée...",Toast.LENGTH_SHORT).show();
                    }
                });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Order matters: initViews sets up recyclerView and the Firestore and auth instances that
        // loadCommandes uses.
        rootView = inflater.inflate(R.layout.main_commande, container, false);

        initViews();
        init();
        loadCommandes();

        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Releases the list adapter and the empty-check listener registered in loadCommandes, so
        // neither keeps touching rootView after the view is gone.
        adapter.stopListening();
        emptyListener.remove();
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
        // Stored as year-month-day with the month shifted to one-based and no padding. For
        // example, month 0 and day 5 give "<year>-1-5".
        date = year+"-"+(month+1)+"-"+dayOfMonth;
        String fullDate = dayOfMonth+" "+mounth+" "+ year;

        // Chains into the time picker so a new date is always followed by a new time, which also
        // refreshes dateView.
        showTimePicker();
    }
}
