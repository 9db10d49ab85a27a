-- The tables that raw SQL reads (CalculatePoiltHandler.queryFp), made in the H2 database behind DB.query.
create table t_eafc_base_bill (fid bigint primary key, forgid bigint, fk_eafc_book_type bigint, fk_eafc_business bigint, fk_eafc_period timestamp);
create table tk_eafc_voucher_bill (fk_eafc_voucher_id bigint, fk_eafc_bill_id bigint);
create table tk_eafc_bill_invoice (fk_eafc_bill_id bigint, fk_eafc_invoice_id bigint);
create table tk_eafc_voucher_invoice (fk_eafc_voucher_id bigint, fk_eafc_invoice_id bigint);
create table t_eafc_invoice (fid bigint primary key, fsaler_tax_no varchar(50), fk_eafc_file_cod varchar(200), fk_eafc_open_xbrl varchar(500),
    fk_eafc_receive_xbrl varchar(500), finvoice_code varchar(50), finvoice_no varchar(50), finvoice_type bigint);
