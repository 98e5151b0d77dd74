/*
 * Part of the stand-ins for the PAX SPDH library (spdh0160) and the S300 terminal: the SPDH message
 * and its frame on the serial line, as both ends code it.
 *
 * Frame: STX, the header elements separated by RS, each field as FS, FID, SFID and its data, then
 * ETX and an LRC (XOR of all bytes after STX up to and including ETX). A control byte or DLE inside
 * an element or a field is sent as DLE and the byte XOR 0x40. The probe is ENQ, answered by ACK.
 */
#ifndef PAX_FRAME_H
#define PAX_FRAME_H

#define STX 0x02
#define ETX 0x03
#define ENQ 0x05
#define ACK 0x06
#define DLE 0x10
#define FS  0x1C
#define RS  0x1E

#define SPDH_HEADER_LEN 8   /* elements 1-6 of spdh.java, 7 transmission number, 8 last flag */
#define SPDH_MAX_FIELDS 64
#define SPDH_MAX_DATA   512
#define SPDH_MAX_FRAME  (4 * SPDH_MAX_FIELDS * SPDH_MAX_DATA)

typedef struct {
	char fid, sfid;
	char data[SPDH_MAX_DATA];
} spdh_field;

typedef struct {
	char header[SPDH_HEADER_LEN + 1][SPDH_MAX_DATA]; /* index 1 to SPDH_HEADER_LEN */
	int nfields;
	spdh_field fields[SPDH_MAX_FIELDS];
} spdh_msg;

/* The field's data, or NULL when the message has no such field. */
const char *spdh_get(const spdh_msg *msg, char fid, char sfid);
/* Sets or replaces a field: 0, or -1 when the data is too long or there is no room. */
int spdh_set(spdh_msg *msg, char fid, char sfid, const char *data);
/* Writes the frame into buf: its length, or -1 when it does not fit. */
int spdh_encode(const spdh_msg *msg, unsigned char *buf, int size);
/* Reads a frame made by spdh_encode: 0, or -1 when it is not a well-formed frame. */
int spdh_decode(const unsigned char *buf, int len, spdh_msg *msg);

#endif
