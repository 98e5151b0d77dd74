/*
 * Part of the stand-ins for the PAX SPDH library (spdh0160) and the S300 terminal: SPDH frame coding
 * (see frame.h).
 */
#include <string.h>
#include "frame.h"

const char *spdh_get(const spdh_msg *msg, char fid, char sfid)
{
	for (int i = 0; i < msg->nfields; i++)
		if (msg->fields[i].fid == fid && msg->fields[i].sfid == sfid)
			return msg->fields[i].data;
	return NULL;
}

int spdh_set(spdh_msg *msg, char fid, char sfid, const char *data)
{
	int i = 0;
	while (i < msg->nfields && !(msg->fields[i].fid == fid && msg->fields[i].sfid == sfid))
		i++;
	if (strlen(data) >= SPDH_MAX_DATA || i == SPDH_MAX_FIELDS)
		return -1;
	if (i == msg->nfields)
		msg->nfields++;
	msg->fields[i].fid = fid;
	msg->fields[i].sfid = sfid;
	strcpy(msg->fields[i].data, data);
	return 0;
}

/* Appends the bytes of s, escaped, at buf[*len]; -1 when they do not fit. */
static int put_escaped(const char *s, unsigned char *buf, int *len, int size)
{
	for (; *s; s++) {
		unsigned char c = (unsigned char) *s;
		if (*len + 2 > size)
			return -1;
		if (c < 0x20)
			buf[(*len)++] = DLE, c ^= 0x40;
		buf[(*len)++] = c;
	}
	return 0;
}

int spdh_encode(const spdh_msg *msg, unsigned char *buf, int size)
{
	int len = 0;
	unsigned char lrc = 0;
	buf[len++] = STX;
	for (int i = 1; i <= SPDH_HEADER_LEN; i++) {
		if (i > 1)
			buf[len++] = RS;
		if (put_escaped(msg->header[i], buf, &len, size - 4) < 0)
			return -1;
	}
	for (int i = 0; i < msg->nfields; i++) {
		if (len + 3 > size - 4)
			return -1;
		buf[len++] = FS;
		buf[len++] = msg->fields[i].fid;
		buf[len++] = msg->fields[i].sfid;
		if (put_escaped(msg->fields[i].data, buf, &len, size - 4) < 0)
			return -1;
	}
	buf[len++] = ETX;
	for (int i = 1; i < len; i++)
		lrc ^= buf[i];
	buf[len++] = lrc;
	return len;
}

int spdh_decode(const unsigned char *buf, int len, spdh_msg *msg)
{
	unsigned char lrc = 0;
	char *out;
	int element = 1, n = 0, i;

	if (len < 3 || buf[0] != STX || buf[len - 2] != ETX)
		return -1;
	for (i = 1; i < len - 1; i++)
		lrc ^= buf[i];
	if (lrc != buf[len - 1])
		return -1;
	memset(msg, 0, sizeof *msg);
	out = msg->header[1];
	for (i = 1; i < len - 2; i++) {
		unsigned char c = buf[i];
		if (c == RS || c == FS) {
			out[n] = 0;
			n = 0;
			if (c == RS && msg->nfields == 0 && element < SPDH_HEADER_LEN) {
				out = msg->header[++element];
			} else if (c == FS && i + 2 < len - 2 && msg->nfields < SPDH_MAX_FIELDS) {
				spdh_field *field = &msg->fields[msg->nfields++];
				field->fid = buf[++i];
				field->sfid = buf[++i];
				out = field->data;
			} else {
				return -1;
			}
			continue;
		}
		if (c == DLE && i + 1 < len - 2)
			c = buf[++i] ^ 0x40;
		if (n + 1 >= SPDH_MAX_DATA)
			return -1;
		out[n++] = c;
	}
	out[n] = 0;
	return 0;
}
