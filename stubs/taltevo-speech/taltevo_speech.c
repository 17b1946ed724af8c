/*
 * Stand-in for the taltevo-speech engine, which is not served: it exports the functions that
 * com.galleza.asr.AsrInterface binds and hands recognition on to Debian's pocketsphinx.
 * A model is a pocketsphinx model folder (acoustic model folder, .lm.bin, .dict); each recognizer
 * owns a decoder. No package identifies speakers: a speaker model is only a handle for a folder.
 * Strings returned to the caller stay owned by the recognizer until its next call or free.
 */
#include <pocketsphinx.h>
#include <sphinxbase/err.h>
#include <dirent.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/stat.h>
#include <unistd.h>

typedef struct {
    char *hmm, *lm, *dict;
} model_t;

typedef struct {
    ps_decoder_t *ps;
    int wake;         /* keyphrase spotting rather than utterances */
    int in_speech;    /* voice detection saw speech in this utterance */
    char *result, *partial, *spotted;
} recognizer_t;

static char *join(const char *dir, const char *name)
{
    char *path = malloc(strlen(dir) + strlen(name) + 2);
    sprintf(path, "%s/%s", dir, name);
    return path;
}

static int ends_with(const char *s, const char *end)
{
    size_t n = strlen(s), m = strlen(end);
    return n >= m && strcmp(s + n - m, end) == 0;
}

static void set(char **field, char *value)
{
    free(*field);
    *field = value;
}

static char *json(const char *key, const char *text)
{
    if (!text)
        text = "";
    char *s = malloc(strlen(key) + strlen(text) + 12);
    sprintf(s, "{\"%s\" : \"%s\"}", key, text);
    return s;
}

void *taltevo_speech_model_new(const char *dir, int is_gpu_enable)
{
    DIR *d = opendir(dir);
    if (!d)
        return NULL;
    model_t *m = calloc(1, sizeof *m);
    struct dirent *e;
    while ((e = readdir(d))) {
        char *path = join(dir, e->d_name), *mdef = join(path, "mdef");
        if (e->d_name[0] != '.' && access(mdef, R_OK) == 0 && !m->hmm)
            m->hmm = strdup(path);
        else if (ends_with(e->d_name, ".lm.bin") && !strstr(e->d_name, "-phone") && !m->lm)
            m->lm = strdup(path);
        else if (ends_with(e->d_name, ".dict") && !m->dict)
            m->dict = strdup(path);
        free(mdef);
        free(path);
    }
    closedir(d);
    if (!m->hmm && !m->lm && !m->dict) {
        free(m);
        return NULL;
    }
    return m;
}

void taltevo_speech_model_free(model_t *m)
{
    if (!m)
        return;
    free(m->hmm);
    free(m->lm);
    free(m->dict);
    free(m);
}

int taltevo_speech_model_check_asr_load_status(model_t *m)
{
    return m && m->hmm && m->lm && m->dict;
}

int taltevo_speech_model_check_kws_load_status(model_t *m)
{
    return m && m->hmm && m->dict;
}

void *taltevo_speech_spk_model_new(const char *dir)
{
    struct stat st;
    return stat(dir, &st) == 0 && S_ISDIR(st.st_mode) ? strdup(dir) : NULL;
}

void taltevo_speech_spk_model_free(void *spk)
{
    free(spk);
}

void taltevo_speech_recognizer_free(recognizer_t *r)
{
    if (!r)
        return;
    ps_free(r->ps);
    free(r->result);
    free(r->partial);
    free(r->spotted);
    free(r);
}

/* A decoder for the model at that rate; search "s" is added by the caller and started here. */
static recognizer_t *rec_new(model_t *m, float rate)
{
    if (!m || !m->hmm || !m->dict)
        return NULL;
    char samprate[32];
    snprintf(samprate, sizeof samprate, "%g", rate);
    cmd_ln_t *config = cmd_ln_init(NULL, ps_args(), TRUE, "-hmm", m->hmm, "-dict", m->dict,
                                   "-samprate", samprate, "-kws_threshold", "1e-20", NULL);
    if (!config)
        return NULL;
    recognizer_t *r = calloc(1, sizeof *r);
    r->ps = ps_init(config);
    cmd_ln_free_r(config);
    if (!r->ps) {
        free(r);
        return NULL;
    }
    return r;
}

static recognizer_t *rec_start(recognizer_t *r, int added)
{
    if (r && (added < 0 || ps_set_search(r->ps, "s") < 0 || ps_start_utt(r->ps) < 0)) {
        taltevo_speech_recognizer_free(r);
        return NULL;
    }
    return r;
}

void *taltevo_speech_recognizer_new(model_t *m, float rate)
{
    recognizer_t *r = rec_new(m, rate);
    return r ? rec_start(r, m->lm ? ps_set_lm_file(r->ps, "s", m->lm) : -1) : NULL;
}

void *taltevo_speech_recognizer_new_spk(model_t *m, void *spk, float rate)
{
    return taltevo_speech_recognizer_new(m, rate);
}

void *taltevo_speech_recognizer_new_gram(model_t *m, float rate, const char *grammar, int is_file)
{
    recognizer_t *r = rec_new(m, rate);
    if (!r)
        return NULL;
    return rec_start(r, is_file ? ps_set_jsgf_file(r->ps, "s", grammar)
                                : ps_set_jsgf_string(r->ps, "s", grammar));
}

void *taltevo_speech_recognizer_new_grm_spk(model_t *m, void *spk, float rate, const char *grammar)
{
    return taltevo_speech_recognizer_new_gram(m, rate, grammar, 1);
}

void *taltevo_speech_recognizer_new_wake(model_t *m, float rate, const char *wake_word)
{
    recognizer_t *r = rec_new(m, rate);
    if (!r)
        return NULL;
    r->wake = 1;
    return rec_start(r, ps_set_keyphrase(r->ps, "s", wake_word));
}

/* Ends the utterance in progress, keeps its text as the result and starts the next one. */
static void finish(recognizer_t *r)
{
    ps_end_utt(r->ps);
    set(&r->result, json("text", ps_get_hyp(r->ps, NULL)));
    ps_start_utt(r->ps);
    r->in_speech = 0;
}

static int accept(recognizer_t *r, const int16 *samples, size_t n)
{
    if (ps_process_raw(r->ps, samples, n, FALSE, FALSE) < 0)
        return 0;
    if (r->wake) {
        const char *hyp = ps_get_hyp(r->ps, NULL);
        if (!hyp || !*hyp)
            return 0;
        set(&r->spotted, strdup(hyp));
        finish(r);
        return 1;
    }
    if (ps_get_in_speech(r->ps))
        r->in_speech = 1;
    else if (r->in_speech) {
        finish(r);
        return 1;
    }
    return 0;
}

int taltevo_speech_recognizer_accept_waveform(recognizer_t *r, const unsigned char *data, int length, int after_endpointing)
{
    int n = length / 2;
    int16 *s = malloc(n * sizeof *s + 1);
    for (int i = 0; i < n; i++)
        s[i] = (int16)(data[2 * i] | data[2 * i + 1] << 8);
    int done = accept(r, s, n);
    free(s);
    return done;
}

int taltevo_speech_recognizer_accept_waveform_s(recognizer_t *r, const int16 *data, int n, int after_endpointing)
{
    return accept(r, data, n);
}

int taltevo_speech_recognizer_accept_waveform_f(recognizer_t *r, const float *data, int n, int after_endpointing)
{
    int16 *s = malloc(n * sizeof *s + 1);
    for (int i = 0; i < n; i++)
        s[i] = data[i] > 32767 ? 32767 : data[i] < -32768 ? -32768 : (int16)data[i];
    int done = accept(r, s, n);
    free(s);
    return done;
}

const char *taltevo_speech_recognizer_result(recognizer_t *r)
{
    if (!r->result)
        r->result = json("text", "");
    return r->result;
}

const char *taltevo_speech_recognizer_partial_result(recognizer_t *r)
{
    set(&r->partial, json("partial", ps_get_hyp(r->ps, NULL)));
    return r->partial;
}

const char *taltevo_speech_recognizer_kws_result(recognizer_t *r)
{
    set(&r->partial, json("text", r->spotted));
    return r->partial;
}

const char *taltevo_speech_recognizer_final_result(recognizer_t *r)
{
    finish(r);
    return r->result;
}

int taltevo_speech_recognizer_check_wakeword_status(recognizer_t *r, const char *wake_word)
{
    return r->spotted && strcmp(r->spotted, wake_word) == 0;
}

void taltevo_speech_set_log_level(int level)
{
    err_set_logfp(level < 0 ? NULL : stderr);
}
